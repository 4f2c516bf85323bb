#!/usr/bin/env python3
# Stand-in for the Xen host's power reader /pocscript/getPower.sh (no power meter here): every 10 s
# it prints "<time>,<watts>", the watts estimated from this machine's CPU load over those 10 s as
# $IDLE_WATTS (default 100) + $CPU_WATTS (default 150) x the busy fraction of all CPUs.
import os, time

def stat():
    with open('/proc/stat') as f:
        t = [int(v) for v in f.readline().split()[1:]]
    return sum(t), t[3] + t[4]

idle_w, cpu_w = float(os.environ.get('IDLE_WATTS', 100)), float(os.environ.get('CPU_WATTS', 150))
total, idle = stat()
while True:
    time.sleep(10)
    total2, idle2 = stat()
    busy = 1 - (idle2 - idle) / max(1, total2 - total)
    total, idle = total2, idle2
    print('%s,%.1f' % (time.strftime('%H:%M:%S'), idle_w + cpu_w * busy), flush=True)
