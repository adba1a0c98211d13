#!/bin/bash
# 替身（stand-in）：云版本巡检的操作系统信息采集脚本，并非原脚本。读取本机的实际情况，每项一行。
. /etc/os-release 2>/dev/null
echo "hostname: $(uname -n)"
echo "os: ${PRETTY_NAME:-$(uname -s)}"
echo "kernel: $(uname -r)"
echo "arch: $(uname -m)"
echo "cpu cores: $(nproc)"
awk '/^MemTotal:/{t=$2} /^MemAvailable:/{a=$2} END{printf "memory: %d MB total, %d MB available, %.1f%% used\n", t/1024, a/1024, (t-a)*100/t}' /proc/meminfo
df -Pk / | awk 'NR==2{printf "disk /: %d MB total, %d MB used, %s used\n", $2/1024, $3/1024, $5}'
echo "load average: $(cut -d' ' -f1-3 /proc/loadavg)"
awk '{printf "uptime: %d days %d hours\n", $1/86400, $1%86400/3600}' /proc/uptime
echo "open files limit: $(ulimit -n)"
echo "ip: $(hostname -I 2>/dev/null | xargs)"
