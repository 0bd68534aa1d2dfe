#!/usr/bin/env python3
"""Stand-in serial devices on pseudo-terminals (stand-in for the machine's hardware, not a rebuild).

Each device gets a pseudo-terminal whose slave side is linked at the path the app opens:
  board   - the tmc motor board (18-byte frames + CRC-16/MODBUS, low byte first; 20-byte replies)
  scanner - the code scanner: `scan <code>` typed on stdin is sent as ASCII ending in LF
  printer - a receipt printer: the ESC/POS bytes it receives are logged as readable text
Typed commands: scan <code> | fail ADDR:MOTOR[:CODE] | fix ADDR:MOTOR | quit
The links are removed on exit.
"""
import argparse
import os
import select
import signal
import sys
import time
import tty

# Default links by MachineType: receipt printer, tmc board and scanner of types 2/3; scanner and
# receipt printer of types 1/4 (their drive boards are the drive-board SDK's stand-in).
LAYOUT = {
    2: {'printer': 'ttyS2', 'board': 'ttyS3', 'scanner': 'ttyS4'},
    3: {'printer': 'ttyS2', 'board': 'ttyS3', 'scanner': 'ttyS4'},
    1: {'scanner': 'ttyS2', 'printer': 'ttyS4'},
    4: {'scanner': 'ttyS2', 'printer': 'ttyS3'},
}

log_file = None


def log(name, text):
    line = '%s %s| %s' % (time.strftime('%H:%M:%S'), name, text)
    print(line, flush=True)
    if log_file:
        log_file.write(line + '\n')
        log_file.flush()


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


class Device:
    def __init__(self, kind, path):
        self.kind, self.path = kind, path
        self.name = '%s %s' % (kind, os.path.basename(path))
        self.master, self.slave = os.openpty()
        tty.setraw(self.slave)  # no echo or line editing before the app sets its own mode
        if os.path.exists(path):  # a device, or a link to a live pseudo-terminal
            raise SystemExit('%s is in use; not replacing it' % path)
        if os.path.islink(path):
            os.unlink(path)  # a link left behind
        os.symlink(os.ttyname(self.slave), path)
        self.buf = bytearray()

    def remove(self):
        try:
            if os.path.islink(self.path) and os.readlink(self.path) == os.ttyname(self.slave):
                os.unlink(self.path)
        except OSError:
            pass

    def write(self, data):
        os.write(self.master, data)

    def feed(self, data):
        pass


class Board(Device):
    """tmc motor board: start [addr,05,motor,type,b4,0..]+CRC, poll [addr,03,motor,0..]+CRC."""

    def __init__(self, path, faults, busy):
        super().__init__('board', path)
        self.faults, self.busy, self.motors = faults, busy, {}

    def feed(self, data):
        self.buf += data
        while len(self.buf) >= 20:
            frame = bytes(self.buf[:20])
            if crc16(frame[:18]) != frame[18] | frame[19] << 8:
                log(self.name, 'bad CRC, dropping byte %02X' % self.buf.pop(0))
                continue
            del self.buf[:20]
            self.answer(frame)

    def answer(self, frame):
        addr, cmd, motor = frame[0], frame[1], frame[2]
        reply = bytearray(18)
        reply[0], reply[1], reply[3] = addr, cmd, motor
        if cmd == 0x05:
            code = self.faults.get((addr, motor), 0)
            self.motors[(addr, motor)] = (time.monotonic() + self.busy, code)
            reply[2] = 0x01
            log(self.name, 'start cupboard %d motor %d type %d b4 %d%s' % (
                addr, motor, frame[3], frame[4], ' -> fault %02X' % code if code else ''))
        elif cmd == 0x03:
            until, code = self.motors.get((addr, motor), (None, 0))
            if until is None:
                reply[2] = 0x00  # idle: never started
            elif time.monotonic() < until:
                reply[2] = 0x01
            else:
                reply[2], reply[4] = 0x02, code
                reply[11] = 0x00 if code else 0x01  # item seen dropping
            log(self.name, 'poll cupboard %d motor %d -> %s' % (
                addr, motor, {0: 'idle', 1: 'busy', 2: 'done %02X' % code}[reply[2]]))
        else:
            log(self.name, 'unknown command %02X' % cmd)
            return
        c = crc16(reply)
        self.write(bytes(reply) + bytes([c & 0xFF, c >> 8]))


class Scanner(Device):
    def __init__(self, path):
        super().__init__('scanner', path)

    def scan(self, code):
        self.write(code.encode('ascii', 'replace') + b'\n')
        log(self.name, 'sent %s' % code)


# ESC/POS: argument byte counts of the commands a receipt carries.
ESC_ARGS = {'@': 0, 'a': 1, '3': 1, '2': 0, '!': 1, 'E': 1, 'G': 1, '-': 1, 'd': 1, 'J': 1,
            'M': 1, 'L': 0, 'S': 0, 'T': 1, 'V': 1, 't': 1, 'R': 1, '{': 1, 'W': 8, '$': 2,
            '\\': 2, 'c': 2, 'p': 3, 'i': 0, 'm': 0, ' ': 1, 'U': 1}
GS_ARGS = {'!': 1, 'h': 1, 'w': 1, 'H': 1, 'f': 1, 'B': 1, 'b': 1, 'a': 1, 'r': 1, '$': 2,
           'L': 2, 'W': 2, 'P': 2, '/': 1, 'I': 1}
FS_ARGS = {'&': 0, '.': 0, '!': 1, 'C': 1, 'S': 2, 'W': 1, 'p': 2}
NAMES = {0x1b: 'ESC', 0x1d: 'GS', 0x1c: 'FS', 0x10: 'DLE'}


class Printer(Device):
    """Logs each printed line: GBK text, ESC/POS commands as short [tags]."""

    def __init__(self, path):
        super().__init__('printer', path)
        self.line = bytearray()
        self.width = 0  # columns of text on the line (tags not counted), 12 dots each
        self.raster = None  # [width bytes, rows] of consecutive GS v 0 images
        self.qr = ''

    def text(self, data):
        self.flush_raster()
        self.line += data
        self.width += sum(2 if ord(ch) > 0x7f else 1 for ch in bytes(data).decode('gbk', 'replace'))

    def tag(self, s):
        self.flush_raster()
        self.line += ('[%s]' % s).encode('gbk')

    def flush_raster(self):
        if self.raster:
            w, rows = self.raster
            self.raster = None
            self.line += ('[IMAGE %dx%d]' % (w * 8, rows)).encode()
            self.newline()

    def newline(self):
        self.flush_raster()
        log(self.name, self.line.decode('gbk', 'replace'))
        self.line = bytearray()
        self.width = 0

    def feed(self, data):
        self.buf += data
        while self.buf:
            n = self.step(self.buf)
            if n == 0:
                break  # command not complete yet
            del self.buf[:n]

    def step(self, b):
        """Handles the command or text at the start of b; gives the bytes used, 0 if incomplete."""
        c = b[0]
        if c == 0x0a:
            self.newline()
            return 1
        if c == 0x0c:
            self.tag('PAGE')
            self.newline()
            return 1
        if c not in NAMES:
            if c >= 0x20:
                n = 1
                while n < len(b) and (b[n] >= 0x20 and b[n] != 0x7f):
                    n += 1
                self.text(b[:n])
                return n
            return 1  # CR, NUL and other controls print nothing
        if len(b) < 2:
            return 0
        name, op = NAMES[c], chr(b[1])
        if c == 0x10:  # DLE EOT n: real-time status, answered "ready, paper present"
            if len(b) < 3:
                return 0
            if b[1] == 0x04:
                self.write(b'\x12')
            return 3
        if c == 0x1b and op == '$':  # absolute position: pad the line to that column
            if len(b) < 4:
                return 0
            pad = (b[2] | b[3] << 8) // 12 - self.width
            self.text(b' ' * max(pad, 1 if self.width else 0))
            return 4
        if c == 0x1d and op == 'v':  # GS v 0 m xL xH yL yH data
            if len(b) < 8:
                return 0
            w, h = b[4] | b[5] << 8, b[6] | b[7] << 8
            if len(b) < 8 + w * h:
                return 0
            if self.raster and self.raster[0] == w:
                self.raster[1] += h
            else:
                self.flush_raster()
                self.raster = [w, h]
            return 8 + w * h
        if c == 0x1d and op == '(':  # GS ( k pL pH data: QR code functions
            if len(b) < 5:
                return 0
            n = b[3] | b[4] << 8
            if len(b) < 5 + n:
                return 0
            if b[2] == ord('k') and n >= 3 and b[6] == 0x50:
                self.qr = bytes(b[8:5 + n]).decode('utf-8', 'replace')
            elif b[2] == ord('k') and n >= 3 and b[6] == 0x51:  # print the stored QR code
                self.tag('QR %s' % self.qr)
                self.newline()
            return 5 + n
        if c == 0x1d and op == 'k':  # GS k m: barcode
            if len(b) < 3:
                return 0
            if b[2] <= 6:
                end = b.find(b'\x00', 3)
                if end < 0:
                    return 0
                self.tag('BARCODE %s' % bytes(b[3:end]).decode('ascii', 'replace'))
                return end + 1
            if len(b) < 4 or len(b) < 4 + b[3]:
                return 0
            self.tag('BARCODE %s' % bytes(b[4:4 + b[3]]).decode('ascii', 'replace'))
            return 4 + b[3]
        if c == 0x1d and op == 'V':  # GS V m [n]: cut
            if len(b) < 3:
                return 0
            n = 4 if b[2] in (65, 66) else 3
            if len(b) < n:
                return 0
            self.tag('CUT')
            self.newline()
            return n
        table = {0x1b: ESC_ARGS, 0x1d: GS_ARGS, 0x1c: FS_ARGS}[c]
        k = table.get(op, 0)
        if len(b) < 2 + k:
            return 0
        self.tag(' '.join([name, op] + ['%d' % x for x in b[2:2 + k]]))
        return 2 + k


def parse_slot(s):
    parts = s.split(':')
    return (int(parts[0]), int(parts[1])), int(parts[2], 16) if len(parts) > 2 else 3


def main():
    global log_file
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument('--machine-type', type=int, default=2, choices=sorted(LAYOUT),
                    help='picks the default links (default 2)')
    ap.add_argument('--dir', default='/dev', help='folder of the default links (default /dev)')
    for kind in ('board', 'scanner', 'printer'):
        ap.add_argument('--' + kind, metavar='PATH', help='link path of the %s ("" for none)' % kind)
    ap.add_argument('--fail', action='append', default=[], metavar='ADDR:MOTOR[:CODE]',
                    help='board slot that reports fault CODE (hex, default 03); repeatable')
    ap.add_argument('--busy', type=float, default=0.2, help='seconds a motor runs (default 0.2)')
    ap.add_argument('--log', default='/tmp/devices.log', help='log file (default /tmp/devices.log)')
    args = ap.parse_args()

    log_file = open(args.log, 'a', encoding='utf-8')
    faults = dict(parse_slot(s) for s in args.fail)
    paths = {k: os.path.join(args.dir, v) for k, v in LAYOUT[args.machine_type].items()}
    for kind in ('board', 'scanner', 'printer'):
        if getattr(args, kind) is not None:
            paths[kind] = getattr(args, kind)
    devices = []

    def cleanup(*_):
        for d in devices:
            d.remove()
        sys.exit(0)

    signal.signal(signal.SIGTERM, cleanup)
    signal.signal(signal.SIGINT, cleanup)
    signal.signal(signal.SIGHUP, cleanup)
    try:
        for kind, path in sorted(paths.items()):
            if not path:
                continue
            d = Board(path, faults, args.busy) if kind == 'board' else Scanner(path) if kind == 'scanner' else Printer(path)
            devices.append(d)
            log(d.name, 'at %s -> %s' % (path, os.ttyname(d.slave)))
        log('devices', 'ready')
        by_fd = {d.master: d for d in devices}
        watch = list(by_fd) + [sys.stdin.fileno()]
        while True:
            ready, _, _ = select.select(watch, [], [])
            for fd in ready:
                if fd in by_fd:
                    try:
                        data = os.read(fd, 4096)
                    except OSError:
                        continue
                    by_fd[fd].feed(data)
                    continue
                line = sys.stdin.readline()
                if not line:
                    watch.remove(fd)  # stdin closed: keep serving the devices
                    continue
                cmd, _, arg = line.strip().partition(' ')
                if cmd == 'scan' and any(isinstance(d, Scanner) for d in devices):
                    next(d for d in devices if isinstance(d, Scanner)).scan(arg.strip())
                elif cmd == 'fail' and arg:
                    slot, code = parse_slot(arg.strip())
                    faults[slot] = code
                    log('devices', 'slot %d:%d faulty (%02X)' % (slot + (code,)))
                elif cmd == 'fix' and arg:
                    faults.pop(parse_slot(arg.strip())[0], None)
                    log('devices', 'slot %s fixed' % arg.strip())
                elif cmd == 'quit':
                    cleanup()
                elif cmd:
                    log('devices', 'commands: scan <code> | fail A:M[:CODE] | fix A:M | quit')
    finally:
        for d in devices:
            d.remove()


if __name__ == '__main__':
    main()
