#!/bin/bash
# 替身（stand-in）：云版本巡检的时间同步检查脚本，并非原脚本。
# 查看本机时间、时区，以及 timedatectl / chronyc / ntpq 报告的同步状态（有哪个用哪个）。
. "$(dirname "$0")/common.sh"
echo "time: $(date '+%Y-%m-%d %H:%M:%S %Z')"
echo "timezone: $(cat /etc/timezone 2>/dev/null || readlink /etc/localtime | sed 's|.*zoneinfo/||')"
found=0
if has timedatectl && out=$(timedatectl show -p NTP -p NTPSynchronized 2>/dev/null); then
    found=1; echo "timedatectl: $(echo $out)"
fi
if has chronyc && out=$(chronyc -n tracking 2>/dev/null); then
    found=1; printf '%s\n' "$out" | grep -E '^(Reference ID|System time|Leap status)' | sed 's/^/chrony /'
fi
if has ntpq && out=$(ntpq -pn 2>/dev/null); then
    found=1; echo "ntpq peers: $(printf '%s\n' "$out" | tail -n +3 | wc -l), selected: $(printf '%s\n' "$out" | grep -c '^\*')"
fi
for p in chronyd ntpd systemd-timesyncd; do
    echo "$p: $(procs "$p" | wc -l) running"
done
[ $found = 1 ] || echo "time sync: no timedatectl/chronyc/ntpq answered"
