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


def media(path):
    """Images, HLS playlists (three 2-second segments), MPEG-TS segments of null packets, MP4 and DASH files."""
    if path.endswith(('.png', '.jpg', '.jpeg', '.webp')):
        return 200, 'image/png', png(path)
    if path.endswith('.m3u8'):
        segments = ''.join(f'#EXTINF:2.0,\nseg{i}.ts\n' for i in range(3))
        text = f'#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n{segments}#EXT-X-ENDLIST\n'
        return 200, 'application/vnd.apple.mpegurl', text.encode()
    if path.endswith('.ts'):
        return 200, 'video/mp2t', (b'\x47\x1f\xff\x10' + b'\xff' * 184) * 8
    if path.endswith('.mp4'):
        return 200, 'video/mp4', box(b'ftyp', b'isom\x00\x00\x02\x00isomiso2mp41') + box(b'free', b'')
    if path.endswith('.mpd'):
        return 200, 'application/dash+xml', b'<?xml version="1.0"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static"/>'
    return None


def by_slug(items, slug):
    return next((item for item in items if item['slug'] == slug), None)


__all__ = ['DATA', 'html', 'png', 'media', 'by_slug', 'escape']
