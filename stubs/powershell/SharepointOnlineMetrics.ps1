# Plays the tenant's SharepointOnline metrics (see tenant.sh).
. "$(dirname "$0")/tenant.sh"
metrics SharepointOnline
