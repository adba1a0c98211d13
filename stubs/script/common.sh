#!/bin/bash
# 替身（stand-in）：云版本巡检脚本的公共函数，并非云版本巡检工具包本身。
# 由 stubs/script 下各脚本 source；只查看本机（进程、端口、证书文件、kubectl），不访问其他地址。

# 命令是否存在
has() { command -v "$1" >/dev/null 2>&1; }

# 命令行中以 $1（正则）开头的词匹配的进程，不含本脚本自身
procs() { pgrep -af -- "(^|[^[:alnum:]])($1)" 2>/dev/null | grep -vF -- "$0"; }

# 端口 $1 是否在本机监听
port_up() { ss -Hltn "sport = :$1" 2>/dev/null | grep -q .; }

# kubectl（有超时）；没有 kubectl 时返回失败
kube() { has kubectl && kubectl --request-timeout=5s "$@"; }

# 打印进程与端口状态：check_item <名称> <进程正则> [端口...]；全部正常时返回0
check_item() {
    local name=$1 pattern=$2 up=0 n p
    shift 2
    n=$(procs "$pattern" | wc -l)
    echo "$name process($pattern): $n running"
    [ "$n" -gt 0 ] && up=1
    for p in "$@"; do
        if port_up "$p"; then echo "$name port $p: listening"; up=1; else echo "$name port $p: not listening"; fi
    done
    if [ $up = 1 ]; then echo "$name status: UP"; else echo "$name status: DOWN"; fi
    [ $up = 1 ]
}

# 打印 kubectl 的结果行：kube_lines <说明> <kubectl参数...>
kube_lines() {
    local what=$1 out
    shift
    if ! has kubectl; then echo "$what: kubectl not found"; return 1; fi
    if out=$(kube "$@" 2>&1); then
        echo "$what: kubectl ok"
        [ -n "$out" ] && printf '%s\n' "$out"
    else
        echo "$what: kubectl failed: $(printf '%s' "$out" | head -1)"
        return 1
    fi
}

# 证书文件的有效期：cert_dates <文件>
cert_dates() {
    local end left
    if ! end=$(openssl x509 -noout -enddate -in "$1" 2>/dev/null); then echo "$1: not a certificate"; return 1; fi
    end=${end#notAfter=}
    left=$(( ( $(date -d "$end" +%s) - $(date +%s) ) / 86400 ))
    echo "$1: $(openssl x509 -noout -subject -in "$1" | sed 's/^subject=//') | notBefore=$(openssl x509 -noout -startdate -in "$1" | cut -d= -f2) | notAfter=$end | days left: $left"
    [ "$left" -ge 0 ]
}

# 中间件的进程正则与默认端口
middleware() {
    case "$1" in
        nginx) check_item nginx 'nginx' 80 443 ;;
        license-server) check_item license-server 'license' ;;
        mongodb) check_item mongodb 'mongod' 27017 ;;
        elasticsearch) check_item elasticsearch 'elasticsearch' 9200 9300 ;;
        redis) check_item redis 'redis-server' 6379 ;;
        kafka) check_item kafka 'kafka' 9092 ;;
        minio) check_item minio 'minio' 9000 ;;
        kibana) check_item kibana 'kibana' 5601 ;;
        converter) check_item converter 'converter' ;;
        nifi) check_item nifi 'nifi' 8080 ;;
        dolphinscheduler) check_item dolphinscheduler 'dolphinscheduler' 12345 ;;
        greenplum) check_item greenplum 'greenplum|gpdb' 5432 ;;
        rabbitmq) check_item rabbitmq 'rabbit' 5672 ;;
        yms) check_item yms 'yms' ;;
        fastdfs) check_item fastdfs 'fdfs_' 22122 23000 ;;
        zookeeper) check_item zookeeper 'zookeeper' 2181 ;;
        influxdb) check_item influxdb 'influxd' 8086 ;;
        *) echo "unknown middleware: $1"; return 2 ;;
    esac
}

MIDDLEWARES="nginx license-server mongodb elasticsearch redis kafka minio kibana converter nifi dolphinscheduler greenplum rabbitmq yms fastdfs zookeeper influxdb"
