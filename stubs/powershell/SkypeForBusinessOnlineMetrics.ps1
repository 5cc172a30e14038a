# Plays the tenant's SkypeForBusinessOnline metrics (see tenant.sh).
. "$(dirname "$0")/tenant.sh"
metrics SkypeForBusinessOnline
