#!/bin/bash
# 替身（stand-in）：云版本巡检的数据库（MySQL/MariaDB）检查脚本，并非原脚本。
# 查看本机 mysqld/mariadbd 进程、端口（参数，默认 3306）与客户端版本，能连接时 ping 本机。
. "$(dirname "$0")/common.sh"
port=${1:-3306}
check_item mysql 'mysqld|mariadbd' "$port"
for c in mysql mariadb; do has $c && echo "client: $($c --version)"; done
if has mysqladmin && port_up "$port"; then
    echo "ping: $(mysqladmin -h127.0.0.1 -P"$port" --connect-timeout=5 ping 2>&1 | head -1)"
fi
