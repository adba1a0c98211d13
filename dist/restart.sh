#!/bin/bash
# 云巡检服务端重启：先停止再启动
cd "$(dirname "$0")" || exit 1
./stop.sh
./startup.sh "$@"
