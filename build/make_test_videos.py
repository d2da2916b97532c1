#!/usr/bin/env python3
"""Writes the two H.264 test streams that MediaCodecBehaviorProbe decodes (src/main/res/raw): an 800x600
baseline IDR picture, red with a green strip along its bottom 8 rows, alone (1508 bytes) and followed
by a skipped P picture (3624 bytes); both padded with trailing_zero_8bits to those sizes."""
import sys

W_MB, H_MB, QP = 50, 38, 36


class Bits:
    def __init__(self):
        self.b = []

    def u(self, n, v):
        self.b += [(v >> (n - 1 - i)) & 1 for i in range(n)]

    def s(self, code):
        self.b += [int(c) for c in code]

    def ue(self, k):
        m = (k + 1).bit_length() - 1
        self.u(m, 0)
        self.u(m + 1, k + 1)

    def se(self, v):
        self.ue(2 * v - 1 if v > 0 else -2 * v)

    def trailing(self):
        self.b.append(1)
        while len(self.b) % 8:
            self.b.append(0)

    def bytes(self):
        return bytes(int(''.join(map(str, self.b[i:i + 8])), 2) for i in range(0, len(self.b), 8))


def nal(ref_idc, nal_type, rbsp):
    out, zeros = bytearray(), 0
    for byte in rbsp:
        if zeros == 2 and byte <= 3:
            out.append(3)
            zeros = 0
        out.append(byte)
        zeros = zeros + 1 if byte == 0 else 0
    return b'\x00\x00\x00\x01' + bytes([(ref_idc << 5) | nal_type]) + bytes(out)


def level(bits, lvl):
    """One coefficient at scan position 0, |lvl| > 1, suffixLength 0, first after no trailing ones."""
    code = (2 * lvl - 2 if lvl > 0 else -2 * lvl - 1) - 2
    if code < 14:
        bits.u(code + 1, 1)
    elif code < 30:
        bits.u(15, 1)
        bits.u(4, code - 14)
    else:
        bits.u(16, 1)
        bits.u(12, code - 30)


def luma_dc(bits, lvl):
    if lvl == 0:
        bits.s('1')
    else:
        bits.s('000101')
        level(bits, lvl)
        bits.s('1')


def chroma_dc(bits, lvl):
    bits.s('000111')
    level(bits, lvl)
    bits.s('1')


def sps():
    b = Bits()
    b.u(8, 66); b.u(8, 0xC0); b.u(8, 31); b.ue(0)
    b.ue(0); b.ue(2); b.ue(1); b.u(1, 0)
    b.ue(W_MB - 1); b.ue(H_MB - 1); b.u(1, 1); b.u(1, 1)
    b.u(1, 1); b.ue(0); b.ue(0); b.ue(0); b.ue((H_MB * 16 - 600) // 2)
    b.u(1, 0)
    b.trailing()
    return nal(3, 7, b.bytes())


def pps():
    b = Bits()
    b.ue(0); b.ue(0); b.u(1, 0); b.u(1, 0); b.ue(0); b.ue(0); b.ue(0)
    b.u(1, 0); b.u(2, 0); b.se(0); b.se(0); b.se(0)
    b.u(1, 1); b.u(1, 0); b.u(1, 0)
    b.trailing()
    return nal(3, 8, b.bytes())


def idr():
    b = Bits()
    b.ue(0); b.ue(7); b.ue(0); b.u(4, 0); b.ue(0)
    b.u(1, 0); b.u(1, 0)
    b.se(QP - 26); b.ue(1)
    # levels: red (Y 81, Cb 88, Cr 240) from 128; green (Y 146, Cb 52, Cr 32) from the red above
    for y in range(H_MB):
        for x in range(W_MB):
            if x == 0 and y == 0:          # DC prediction (128) + red
                b.ue(1 + 2 + 4); b.ue(0); b.se(0)
                luma_dc(b, -19); chroma_dc(b, -10); chroma_dc(b, 28)
            elif x == 0 and y == H_MB - 1:  # vertical prediction (red) + green
                b.ue(1 + 0 + 4); b.ue(0); b.se(0)
                luma_dc(b, 26); chroma_dc(b, -9); chroma_dc(b, -52)
            elif y == 0 or y == H_MB - 1:  # horizontal prediction, chroma horizontal in the green row
                b.ue(1 + 1); b.ue(1 if y else 0); b.se(0)
                luma_dc(b, 0)
            else:                          # vertical prediction, chroma DC
                b.ue(1 + 0); b.ue(0); b.se(0)
                luma_dc(b, 0)
    b.trailing()
    return nal(3, 5, b.bytes())


def p_skip():
    b = Bits()
    b.ue(0); b.ue(5); b.ue(0); b.u(4, 1)
    b.u(1, 0); b.u(1, 0); b.u(1, 0)
    b.se(QP - 26); b.ue(1)
    b.ue(W_MB * H_MB)
    b.trailing()
    return nal(2, 1, b.bytes())


def padded(data, size):
    if len(data) > size:
        sys.exit('stream of %d bytes does not fit in %d' % (len(data), size))
    return data + bytes(size - len(data))


if __name__ == '__main__':
    head = sps() + pps() + idr()
    open(sys.argv[1] + '/test_video_one_frame.h264', 'wb').write(padded(head, 1508))
    open(sys.argv[1] + '/test_video_two_frames.h264', 'wb').write(padded(head + p_skip(), 3624))
    print(len(head), len(head) + len(p_skip()))
