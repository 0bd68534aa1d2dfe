#!/usr/bin/env python3
"""Stand-in for the drive boards (control boards) that com.solrovik.serialportsdk talks to.

One board per path: a pseudo-terminal linked at the path, answering the 57600 framing
(no routing header) as a board of machine type 224 (general):

  host  FF AA len op params.. seq rnd crc      len = 1 + number of params
  board FF EE|55 len op values.. seq rnd crc   crc = low 8 bits of the sum of FF .. rnd

  query     host FF AA 01 07 seq ..   board FF EE 0E 07 <12-byte mcuid> <version> seq ..
  delivery  host FF AA 03 01 row col seq ..   board FF EE 03 01 00 00 seq ..  (ack)
            host FF AA 01 06 seq ..           board FF 55 02 04 result seq .. (report)
            host FF AA 01 04 seq ..           (echo, end)
  result 00 = delivered; 01 = failed (for the slots given as failing).

Usage: driveboard.py [SPEC ...]   (default: /dev/ttyS1 /dev/ttyS3 /dev/ttyS4)
  SPEC = PATH[:mcuid=24HEX][:fail=ROW.COL,ROW.COL..][:mute][:badcrc]
  mcuid   the board's 12-byte id (default: derived from the path)
  fail    slots whose delivery fails; every other slot succeeds
  mute    link the terminal but never answer (a port with no board)
  badcrc  send each reply after a corrupted copy (values inverted, wrong checksum)
Frames are logged to stdout; the line "ready" follows once every link is in place.
The links are removed on exit, SIGTERM and SIGINT. A path already in use (a device, or a
link to a live terminal, e.g. another stand-in's printer port) is skipped, so the three default
paths leave the printer's port to a stand-in started before this one; a stale link is replaced.
"""
import hashlib
import os
import pty
import random
import select
import signal
import sys
import time
import tty

VERSION = 1
REPORT_DELAY = 0.2


def checksum(frame):
    return sum(frame) & 0xFF


def frame(second, op, values, seq):
    body = bytes([0xFF, second, len(values) + 1, op]) + bytes(values) + bytes([seq, random.randrange(256)])
    return body + bytes([checksum(body)])


def hexs(data):
    return " ".join("%02X" % b for b in data)


class Board:
    def __init__(self, spec):
        parts = spec.split(":")
        self.path = parts[0]
        self.mcuid = hashlib.md5(self.path.encode()).digest()[:12]
        self.fails = set()
        self.mute = False
        self.badcrc = False
        for opt in parts[1:]:
            key, _, value = opt.partition("=")
            if key == "mcuid":
                self.mcuid = bytes.fromhex(value)
                if len(self.mcuid) != 12:
                    sys.exit("mcuid must be 12 bytes: " + value)
            elif key == "fail":
                for slot in filter(None, value.split(",")):
                    row, col = slot.split(".")
                    self.fails.add((int(row), int(col)))
            elif key == "mute":
                self.mute = True
            elif key == "badcrc":
                self.badcrc = True
            else:
                sys.exit("unknown option " + opt)
        self.name = os.path.basename(self.path)
        self.buffer = b""
        self.pending = {}  # seq -> (row, col) of an acknowledged delivery
        self.master = self.slave = None
        self.linked = False

    def start(self):
        if os.path.lexists(self.path):
            if not os.path.islink(self.path) or os.path.exists(self.path):
                log("%s in use, skipped" % self.path)
                return False
            os.unlink(self.path)
        self.master, self.slave = pty.openpty()
        tty.setraw(self.slave)  # kept open so the master never sees a hang-up
        os.symlink(os.ttyname(self.slave), self.path)
        self.linked = True
        log("%s board mcuid %s%s%s at %s" % (self.name, self.mcuid.hex().upper(),
            " mute" if self.mute else "", " badcrc" if self.badcrc else "", self.path))
        return True

    def stop(self):
        if self.linked and os.path.islink(self.path) and os.readlink(self.path) == os.ttyname(self.slave):
            os.unlink(self.path)
        self.linked = False

    def send(self, data):
        if self.badcrc:
            bad = bytearray(data)
            for i in range(4, len(bad) - 3):
                bad[i] ^= 0xFF
            bad[-1] = (checksum(bad[:-1]) + 1) & 0xFF
            log("%s -> %s (bad copy)" % (self.name, hexs(bad)))
            os.write(self.master, bytes(bad))
        log("%s -> %s" % (self.name, hexs(data)))
        os.write(self.master, data)

    def receive(self, data, later):
        self.buffer += data
        while True:
            start = self.buffer.find(b"\xff\xaa")
            if start < 0:
                self.buffer = self.buffer[-1:]
                return
            self.buffer = self.buffer[start:]
            if len(self.buffer) < 3 or len(self.buffer) < self.buffer[2] + 6:
                return
            size = self.buffer[2] + 6
            packet, self.buffer = self.buffer[:size], self.buffer[size:]
            if packet[-1] != checksum(packet[:-1]):
                log("%s <- %s bad checksum, ignored" % (self.name, hexs(packet)))
                continue
            log("%s <- %s" % (self.name, hexs(packet)))
            if not self.mute:
                self.answer(packet[3], packet[4:-3], packet[-3], later)

    def answer(self, op, params, seq, later):
        if op == 0x07:
            self.send(frame(0xEE, 0x07, self.mcuid + bytes([VERSION]), seq))
        elif op == 0x01 and len(params) >= 2:
            self.pending[seq] = (params[0], params[1])
            self.send(frame(0xEE, 0x01, [0, 0], seq))
        elif op == 0x06 and seq in self.pending:
            result = 1 if self.pending.pop(seq) in self.fails else 0
            later.append((time.time() + REPORT_DELAY, self, frame(0x55, 0x04, [result], seq)))
        elif op != 0x04:
            log("%s op %02X not handled" % (self.name, op))


def log(line):
    print(line, flush=True)


def main():
    specs = sys.argv[1:] or ["/dev/ttyS1", "/dev/ttyS3", "/dev/ttyS4"]
    boards = [Board(spec) for spec in specs]

    def on_signal(signum, frame_):
        raise SystemExit(0)

    signal.signal(signal.SIGTERM, on_signal)
    signal.signal(signal.SIGINT, on_signal)
    later = []
    try:
        boards = [board for board in boards if board.start()]
        if not boards:
            sys.exit("no path to serve")
        log("ready")
        by_fd = {board.master: board for board in boards}
        while True:
            timeout = max(0.0, min(t for t, _, _ in later) - time.time()) if later else 1.0
            readable, _, _ = select.select(list(by_fd), [], [], timeout)
            for fd in readable:
                by_fd[fd].receive(os.read(fd, 4096), later)
            now = time.time()
            for item in [item for item in later if item[0] <= now]:
                later.remove(item)
                item[1].send(item[2])
    finally:
        for board in boards:
            board.stop()


if __name__ == "__main__":
    main()
