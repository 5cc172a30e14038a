# Plays the tenant's Exchange Online metrics (see tenant.sh), then a table for each of TopMailboxes
# (the five largest mailboxes) and InactiveMailboxes (no logon for over 30 days) in the argument.
. "$(dirname "$0")/tenant.sh"
metrics ExchangeOnline || exit 0
for t in $(echo "$arg" | tr , ' '); do
  echo "<--table $t starts-->"
  case $t in
    TopMailboxes) echo "Mailbox | SizeMB"; fact mailbox "$tenant" | sort -k2nr | head -5 | awk '{ print $1 " | " $2 }';;
    InactiveMailboxes) echo "Mailbox | DaysSinceLastLogon"; fact mailbox "$tenant" | awk '$3 > 30 { print $1 " | " $3 }';;
  esac
  echo "<--table $t ends-->"
done
