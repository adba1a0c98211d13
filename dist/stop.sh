#!/bin/bash
# 云巡检服务端停止：结束 config/app.pid 记录的进程（先 TERM，30 秒未退出再 KILL）
cd "$(dirname "$0")" || exit 1
PID_FILE=config/app.pid
# 进程号存活且是本程序（避免进程号被复用时误判）
running() { [ -n "$1" ] && ps -p "$1" -o args= 2>/dev/null | grep -q CloudInspectServer.jar; }
PID=$(cat "$PID_FILE" 2>/dev/null)
if ! running "$PID"; then
    echo "CloudInspectServer is not running"
    rm -f "$PID_FILE"
    exit 0
fi
kill "$PID"
for i in $(seq 30); do
    running "$PID" || break
    sleep 1
done
running "$PID" && kill -9 "$PID"
rm -f "$PID_FILE"
echo "CloudInspectServer stopped, pid $PID"
