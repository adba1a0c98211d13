#!/bin/bash
# 替身（stand-in）：云版本巡检的 nginx 证书检查脚本，并非原脚本。
# 参数为证书文件；无参数时取本机 nginx 配置里 ssl_certificate 指向的文件。打印每个证书的有效期。
. "$(dirname "$0")/common.sh"
if [ -n "$1" ]; then
    certs=$1
else
    certs=$(grep -rhE '^\s*ssl_certificate\s' /etc/nginx /usr/local/nginx/conf 2>/dev/null | awk '{gsub(";","",$2); print $2}' | sort -u)
fi
if [ -z "$certs" ]; then
    echo "nginx certificate: none configured (no ssl_certificate in /etc/nginx or /usr/local/nginx/conf)"
    exit 0
fi
for c in $certs; do
    if [ -r "$c" ]; then cert_dates "$c"; else echo "$c: missing"; fi
done
