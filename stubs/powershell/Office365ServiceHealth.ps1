# Plays the service-health reply (see tenant.sh; here $1 is the TenantID, $2 the ClientID, $3 the
# ClientSecret): the health rows of the service named by the argument, of all services if none.
. "$(dirname "$0")/tenant.sh"
if [ -z "$password" ] || [ "$(fact app "$tenant" "$user")" != "$password" ]; then
  error "Service health : The application $user cannot sign in to the tenant $tenant."
else
  awk -v s="$arg" 'sub(/^health /, "") && (s == "" || index($0, s "|") == 1) { sub(/^[^|]*\|/, ""); print }' "$data"
fi
