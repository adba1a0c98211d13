#!/bin/bash
# 替身（stand-in）：云版本巡检的 Kubernetes 控制面检查脚本（一），并非原脚本。
# 参数为检查项：查看本机对应组件的进程与端口，kubectl 应答时再打印集群里的状态。
. "$(dirname "$0")/common.sh"
case "$1" in
    apiserver_check) check_item kube-apiserver 'kube-apiserver' 6443; kube_lines apiserver get --raw /readyz ;;
    schedule_check) check_item kube-scheduler 'kube-scheduler' 10259; kube_lines scheduler -n kube-system get pods -l component=kube-scheduler --no-headers ;;
    controller_check) check_item kube-controller-manager 'kube-controller-manager' 10257; kube_lines controller-manager -n kube-system get pods -l component=kube-controller-manager --no-headers ;;
    proxy_check) check_item kube-proxy 'kube-proxy' 10256; kube_lines kube-proxy -n kube-system get pods -l k8s-app=kube-proxy --no-headers ;;
    kube_node_check) kube_lines nodes get nodes --no-headers ;;
    svc_check) kube_lines services get svc -A --no-headers ;;
    kubelet_check) check_item kubelet 'kubelet' 10250; has systemctl && echo "kubelet service: $(systemctl is-active kubelet 2>&1 | head -1)" ;;
    *) echo "unknown check: $1"; exit 2 ;;
esac
exit 0
