#!/bin/bash
# 替身（stand-in）：云版本巡检的中间件检查脚本，并非原脚本。
# 参数为中间件名称：查看本机该中间件的进程与默认端口，kubectl 应答时再列出名称相符的 pod。
. "$(dirname "$0")/common.sh"
middleware "$1" || [ $? = 1 ] || exit 2
has kubectl && kube_lines "$1 pods" get pods -A --no-headers | grep -iE "kubectl|$1"
exit 0
