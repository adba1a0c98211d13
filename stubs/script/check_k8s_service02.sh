#!/bin/bash
# 替身（stand-in）：云版本巡检的 Kubernetes 组件检查脚本（二），并非原脚本。
# 参数为检查项：证书有效期取本机 /etc/kubernetes/pki；其余查看本机进程与端口，kubectl 应答时再打印集群里的状态。
. "$(dirname "$0")/common.sh"
case "$1" in
    cert_check)
        dir=${2:-/etc/kubernetes/pki}
        ls "$dir"/*.crt "$dir"/*/*.crt >/dev/null 2>&1 || echo "kubernetes certificates: none in $dir"
        for c in "$dir"/*.crt "$dir"/*/*.crt; do [ -f "$c" ] && cert_dates "$c"; done ;;
    coredns_check) check_item coredns 'coredns'; kube_lines coredns -n kube-system get pods -l k8s-app=kube-dns --no-headers ;;
    dns_check) kube_lines kube-dns -n kube-system get svc kube-dns --no-headers ;;
    grafana_check) check_item grafana 'grafana' 3000; kube_lines grafana get pods -A --no-headers | grep -iE 'kubectl|grafana' ;;
    docker_check) check_item harbor 'harbor|registry' 5000; kube_lines harbor get pods -A --no-headers | grep -iE 'kubectl|harbor' ;;
    ingress_check) check_item ingress 'ingress' 80 443; kube_lines ingress get pods -A --no-headers | grep -iE 'kubectl|ingress' ;;
    prometheus_check) check_item prometheus 'prometheus' 9090; kube_lines prometheus get pods -A --no-headers | grep -iE 'kubectl|prometheus' ;;
    *) echo "unknown check: $1"; exit 2 ;;
esac
exit 0
