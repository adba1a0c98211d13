#!/bin/bash
# 云巡检服务端启动：在安装目录后台运行 CloudInspectServer.jar，输出写入 logs/console.log，进程号写入 config/app.pid
cd "$(dirname "$0")" || exit 1
PID_FILE=config/app.pid
# 进程号存活且是本程序（避免进程号被复用时误判）
running() { [ -n "$1" ] && ps -p "$1" -o args= 2>/dev/null | grep -q CloudInspectServer.jar; }
if running "$(cat "$PID_FILE" 2>/dev/null)"; then
    echo "CloudInspectServer is already running, pid $(cat "$PID_FILE")"
    exit 0
fi
mkdir -p logs
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
nohup "$JAVA" -jar CloudInspectServer.jar "$@" >> logs/console.log 2>&1 < /dev/null &
echo $! > "$PID_FILE"
echo "CloudInspectServer started, pid $!, output in logs/console.log"
