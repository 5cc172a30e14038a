# Plays the tenant's Office365 metrics (see tenant.sh).
. "$(dirname "$0")/tenant.sh"
metrics Office365
