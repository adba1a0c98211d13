#!/bin/bash
# 替身（stand-in）：云版本巡检的 DNS 配置检查脚本，并非原脚本。
# 读取本机 /etc/resolv.conf，并解析一个名称（参数，默认 localhost；解析走本机的 nsswitch 配置）。
name=${1:-localhost}
if [ -r /etc/resolv.conf ]; then
    n=$(grep -c '^nameserver' /etc/resolv.conf)
    echo "resolv.conf nameservers: $n"
    grep -E '^(nameserver|search|domain|options)' /etc/resolv.conf
else
    echo "resolv.conf: missing"
fi
echo "nsswitch hosts: $(grep '^hosts:' /etc/nsswitch.conf 2>/dev/null | cut -d: -f2 | xargs)"
if grep -qw -- "$(uname -n)" /etc/hosts; then echo "hostname $(uname -n): in /etc/hosts"; else echo "hostname $(uname -n): not in /etc/hosts"; fi
if addr=$(getent hosts "$name"); then
    echo "lookup $name: ok $(echo $addr | cut -d' ' -f1)"
else
    echo "lookup $name: failed"
fi
