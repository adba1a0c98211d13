#!/bin/bash
# 替身（stand-in）：云版本巡检的容器与 pod 检查脚本（三），并非原脚本。
# 参数为检查项：查看本机 docker/etcd/calico 的进程与端口；pod 的异常与重启次数由 kubectl 给出（kubectl 应答时）。
. "$(dirname "$0")/common.sh"
case "$1" in
    check_docker)
        check_item docker 'dockerd|containerd'
        has docker && echo "docker server: $(docker info --format '{{.ServerVersion}}' 2>&1 | head -1)" ;;
    check_etcd)
        check_item etcd 'etcd( |$)' 2379
        has etcdctl && echo "etcd health: $(etcdctl --endpoints=127.0.0.1:2379 endpoint health 2>&1 | head -1)" ;;
    check_pod)
        kube_lines pods get pods -A --no-headers | awk '/kubectl/ || ($4 != "Running" && $4 != "Completed")' ;;
    check_pod_restartcount)
        kube_lines pods get pods -A --no-headers | awk -v max="${2:-5}" '/kubectl/ || $5+0 > max' ;;
    check_calico) check_item calico 'calico-node' 9099; kube_lines calico -n kube-system get pods -l k8s-app=calico-node --no-headers ;;
    *) echo "unknown check: $1"; exit 2 ;;
esac
exit 0
