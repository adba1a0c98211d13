#!/bin/bash
# 替身（stand-in）：云版本巡检的准备脚本，并非原脚本。
# 读 /tmp/check/hosts.ini 的主机，查看本机各中间件的进程与端口，写 /data/report/middleware.txt（每个中间件一行）。
. "$(dirname "$0")/common.sh"
out=/data/report/middleware.txt
mkdir -p "$(dirname "$out")"
tmp=$(mktemp)
{
    echo "# middleware on $(uname -n) at $(date '+%Y-%m-%d %H:%M:%S'); hosts in /tmp/check/hosts.ini: $(grep -c ansible_host /tmp/check/hosts.ini 2>/dev/null || echo 0)"
    for m in $MIDDLEWARES; do
        lines=$(middleware "$m")
        echo "$m $(printf '%s\n' "$lines" | sed -n 's/.* status: //p') $(printf '%s\n' "$lines" | grep -v ' status: ' | cut -d' ' -f2- | paste -sd';' | sed 's/;/; /g')"
    done
} > "$tmp"
mv "$tmp" "$out"
cat "$out"
