# Plays the tenant's connection check (see tenant.sh): one line per service of the comma-separated
# argument, "<service> : Connection Successful." or an error block.
. "$(dirname "$0")/tenant.sh"
for s in $(echo "$arg" | tr , ' '); do
  check "$s" && echo "$s : Connection Successful."
done
exit 0
