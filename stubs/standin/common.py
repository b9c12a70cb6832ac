"""Shared pieces of the stand-in server (see server.py): the data set, placeholder posters and media files."""
import hashlib
import json
import os
import struct
import zlib
from html import escape

DATA = json.load(open(os.path.join(os.path.dirname(__file__), 'data.json'), encoding='utf-8'))


def html(body, head=''):
    return 200, 'text/html; charset=utf-8', f'<!DOCTYPE html><html><head>{head}</head><body>{body}</body></html>'.encode()


def png(path, width=60, height=90):
    """A one-colour PNG whose colour follows the path, so every poster differs."""
    r, g, b = hashlib.sha256(path.encode()).digest()[:3]
    row = b'\x00' + bytes((r // 2 + 40, g // 2 + 40, b // 2 + 40)) * width

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def box(kind, payload):
    return struct.pack('>I', len(payload) + 8) + kind + payload


def full(kind, payload, flags=0):
    return box(kind, struct.pack('>I', flags) + payload)


# One frame of AAC-LC silence, mono, 1024 samples: a channel element with no bands (gain 100), then END.
SILENCE = int('000' '0000' f'{100:08b}' '0' '00' '0' '000000' '0' '000' '111', 2).to_bytes(4, 'big')
RATE, RATE_INDEX = 8000, 11


def adts(frames):
    """ADTS frames of silence: the packed audio of one HLS segment."""
    n = len(SILENCE) + 7
    header = bytes((0xFF, 0xF1, 1 << 6 | RATE_INDEX << 2, 1 << 6 | n >> 11, n >> 3 & 0xFF, (n & 7) << 5 | 0x1F, 0xFC))
    return (header + SILENCE) * frames


def mp4(frames):
    """An MP4 with one AAC track of silence: moov (mvhd, trak with its sample tables), then mdat."""
    duration = frames * 1024
    matrix = struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    config = struct.pack('>H', 2 << 11 | RATE_INDEX << 7 | 1 << 3)

    def descriptor(tag, payload):
        return bytes((tag, len(payload))) + payload
    esds = full(b'esds', descriptor(3, struct.pack('>HB', 1, 0) + descriptor(4, struct.pack('>BB3sII', 0x40, 0x15, b'\0\0\0', 0, 0)
                                                                               + descriptor(5, config)) + descriptor(6, b'\2')))
    entry = box(b'mp4a', bytes(6) + struct.pack('>H8xHHHHI', 1, 1, 16, 0, 0, RATE << 16) + esds)

    def moov(offset):
        stbl = box(b'stbl', full(b'stsd', struct.pack('>I', 1) + entry) + full(b'stts', struct.pack('>III', 1, frames, 1024))
                   + full(b'stsc', struct.pack('>IIII', 1, 1, frames, 1)) + full(b'stsz', struct.pack('>II', len(SILENCE), frames))
                   + full(b'stco', struct.pack('>II', 1, offset)))
        minf = box(b'minf', full(b'smhd', bytes(4)) + box(b'dinf', full(b'dref', struct.pack('>I', 1) + full(b'url ', b'', 1))) + stbl)
        mdia = box(b'mdia', full(b'mdhd', struct.pack('>IIIIHH', 0, 0, RATE, duration, 0x55C4, 0))
                   + full(b'hdlr', struct.pack('>I4s12x', 0, b'soun') + b'\0') + minf)
        tkhd = full(b'tkhd', struct.pack('>III4xI8xHHH2x', 0, 0, 1, duration * 1000 // RATE, 0, 0, 0x100) + matrix + bytes(8), 3)
        mvhd = full(b'mvhd', struct.pack('>IIIIIH10x', 0, 0, 1000, duration * 1000 // RATE, 0x10000, 0x100) + matrix + bytes(24)
                    + struct.pack('>I', 2))
        return box(b'moov', mvhd + box(b'trak', tkhd + mdia))
    ftyp = box(b'ftyp', b'isom\x00\x00\x02\x00isomiso2mp41')
    offset = len(ftyp) + len(moov(0)) + 8
    return ftyp + moov(offset) + box(b'mdat', SILENCE * frames)


def media(path):
    """Images, HLS playlists (three 2-second segments of packed AAC), MP4 files of 6 seconds and DASH files."""
    if path.endswith(('.png', '.jpg', '.jpeg', '.webp')):
        return 200, 'image/png', png(path)
    if path.endswith('.m3u8'):
        segments = ''.join(f'#EXTINF:2.048,\nseg{i}.aac\n' for i in range(3))
        text = f'#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n{segments}#EXT-X-ENDLIST\n'
        return 200, 'application/vnd.apple.mpegurl', text.encode()
    if path.endswith('.aac'):
        return 200, 'audio/aac', adts(16)
    if path.endswith('.mp4'):
        return 200, 'video/mp4', mp4(48)
    if path.endswith('.mpd'):
        return 200, 'application/dash+xml', b'<?xml version="1.0"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static"/>'
    return None


def by_slug(items, slug):
    return next((item for item in items if item['slug'] == slug), None)


__all__ = ['DATA', 'html', 'png', 'media', 'by_slug', 'escape']
