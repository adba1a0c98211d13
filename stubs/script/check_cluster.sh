#!/bin/bash
# 替身（stand-in）：云版本巡检的中间件集群检查脚本，并非原脚本。
# 参数为 <中间件>_cluster：查看本机的进程与端口，端口在监听时向本机（127.0.0.1）询问集群状态。
. "$(dirname "$0")/common.sh"
name=${1%_cluster}
middleware "$name" || [ $? = 1 ] || exit 2
case "$name" in
    elasticsearch) port_up 9200 && has curl && echo "cluster health: $(curl -s -m 5 http://127.0.0.1:9200/_cluster/health | tr -s "\n " " " | head -c 300)" ;;
    minio) port_up 9000 && has curl && echo "cluster health: HTTP $(curl -s -m 5 -o /dev/null -w '%{http_code}' http://127.0.0.1:9000/minio/health/cluster)" ;;
    redis) port_up 6379 && has redis-cli && redis-cli -h 127.0.0.1 -p 6379 cluster info 2>&1 | grep -E 'cluster_state|cluster_known_nodes|ERR' ;;
    mongodb) port_up 27017 && has mongosh && echo "replica set members: $(mongosh --quiet --host 127.0.0.1 --eval 'rs.status().members.length' 2>&1 | tail -1)" ;;
esac
has kubectl && kube_lines "$1 pods" get pods -A --no-headers | grep -iE "kubectl|$name"
exit 0
