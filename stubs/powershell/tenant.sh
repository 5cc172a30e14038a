# Sourced by the scripts of this folder, which play Office 365 tenants from tenant.txt beside them
# for the PowerShell stand-in (stubs/com/me/apm/server/powershell/util/PowershellUtil.java).
# The scripts get: $1 tenant, $2 user, $3 password, $4 the argument string.
tenant=$1 user=$2 password=$3 arg=$(printf %s "$4" | tr -d "'")
data="$(dirname "$0")/tenant.txt"
# fact <words>: the rest of each tenant.txt line that starts with those words
fact() { awk -v k="$*" 'index($0, k " ") == 1 { print substr($0, length(k) + 2) }' "$data"; }
has() { grep -qxF "$*" "$data"; }
error() { echo "<--ErrorStarts-->Error : $*<--ErrorEnds-->"; }
login() { [ -n "$password" ] && [ "$(fact login "$tenant" "$user")" = "$password" ]; }
# check <service>: an error block, and false, unless the user may sign in and the tenant has the service
check() {
  if ! login; then error "$1 : The user name or password of $user is not valid for $tenant."; return 1; fi
  if [ "$1" != Office365 ] && ! has service "$tenant" "$1"; then error "$1 : The tenant $tenant has no $1 subscription."; return 1; fi
}
# metrics <service>: the service's metrics as name=value lines, or an error block
metrics() { check "$1" && fact metric "$tenant" "$1" | sed 's/ /=/'; }
delay=$(fact delay "$tenant")
[ -z "$delay" ] || sleep "$delay"
