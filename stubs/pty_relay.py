#!/usr/bin/env python3
"""Test plumbing, not a device: opens a pseudo-terminal, prints the path of its serial side, then
relays bytes between the other side and this program's stdin/stdout, so a test can play the device
end of a serial line. Ends when stdin closes."""
import os
import pty
import select
import tty

master, slave = pty.openpty()
tty.setraw(slave)  # no echo, no line editing, no signal characters: bytes pass unchanged
os.write(1, (os.ttyname(slave) + "\n").encode())
try:
    while True:
        ready, _, _ = select.select([master, 0], [], [])
        if master in ready:
            os.write(1, os.read(master, 4096))
        if 0 in ready:
            data = os.read(0, 4096)
            if not data:
                break
            os.write(master, data)
finally:
    os.close(slave)
    os.close(master)
