"""Stand-in for iptv-org.github.io (see server.py): the M3U playlists (all channels by category, and
per country) naming a gzip XMLTV guide whose programmes run around the current time, and the
channels' logos and streams, from data.json."""
import gzip
import time

from common import DATA, escape, media

BASE = 'https://iptv-org.github.io'
GUIDE = f'{BASE}/epg/guide.xml.gz'


def entry(c, group):
    """One #EXTINF block: attributes, EXTVLCOPT header lines, KODIPROP lines of a protected stream, the URL."""
    slug = c['title'].split(' (')[0].split(' [')[0].lower().replace(' ', '-')
    lines = [f'#EXTINF:-1 tvg-id="{c["id"]}" tvg-logo="{BASE}/logos/{slug}.png" group-title="{group}",{c["title"]}']
    if 'referer' in c:
        lines.append(f'#EXTVLCOPT:http-referrer={c["referer"]}')
    if 'agent' in c:
        lines.append(f'#EXTVLCOPT:http-user-agent={c["agent"]}')
    if c.get('protected'):
        lines += ['#KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha',
                  '#KODIPROP:inputstream.adaptive.license_key=https://license.example/widevine']
        url = f'{BASE}/streams/{slug}/manifest.mpd'
    else:
        url = f'{BASE}/streams/{slug}/' + ('video.mp4' if c.get('mp4') else 'index.m3u8')
    return '\n'.join(lines + [url])


def playlist(channels, by_group):
    if by_group:
        # index.category.m3u lists a channel once under each of its groups.
        blocks = [entry(c, group) for group in sorted({g for c in channels for g in c['groups']}) for c in channels if group in c['groups']]
    else:
        blocks = [entry(c, ';'.join(c['groups'])) for c in channels]
    return 200, 'audio/x-mpegurl', '\n'.join([f'#EXTM3U x-tvg-url="{GUIDE}"'] + blocks).encode() + b'\n'


def guide():
    """Half-hour programmes from two hours before now to six hours after, for every channel with an id."""
    start = int(time.time()) // 1800 * 1800 - 7200
    stamp = lambda t: time.strftime('%Y%m%d%H%M%S +0000', time.gmtime(t))
    rows = []
    for c in DATA['iptv']:
        if not c['id']:
            continue
        rows.append(f'<channel id="{c["id"]}"><display-name>{escape(c["title"])}</display-name></channel>')
        for n in range(16):
            t = start + n * 1800
            rows.append(f'<programme start="{stamp(t)}" stop="{stamp(t + 1800)}" channel="{c["id"]}">'
                        f'<title lang="en">{escape(c["title"].split(" (")[0])} at {time.strftime("%H:%M", time.gmtime(t))}</title></programme>')
    return 200, 'application/gzip', gzip.compress(('<?xml version="1.0" encoding="UTF-8"?><tv>' + ''.join(rows) + '</tv>').encode())


def handle(req):
    if req.path == '/iptv/index.category.m3u':
        return playlist(DATA['iptv'], True)
    if req.path.startswith('/iptv/countries/') and req.path.endswith('.m3u'):
        country = req.path[len('/iptv/countries/'):-4]
        return playlist([c for c in DATA['iptv'] if c['country'] == country], False)
    if req.path == '/epg/guide.xml.gz':
        return guide()
    if req.path.startswith(('/logos/', '/streams/')):
        return media(req.path)
    return None
