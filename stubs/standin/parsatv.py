"""Stand-in for www.parsatv.com (see server.py): the channel list with category fragments, channel
pages (og:image, description, stream iframe) and the stream bridge pages with their alternate links,
rendered from data.json."""
from common import DATA, escape, html, media

BASE = 'https://www.parsatv.com'


def channel(name):
    return next((c for c in DATA['parsa'] if c['name'].lower() == name.lower()), None)


def home():
    anchors = []
    for c in DATA['parsa']:
        # A '#category' fragment opens a category; channels without one follow the one before.
        fragment = f'#{c["category"]}' if c['category'] else ''
        anchors.append(f'<a href="{BASE}/{"m/" if c.get("mobile") else ""}name={c["name"]}{fragment}"><button class="btn">{escape(c["title"])}</button></a>')
    # The mobile form of the first channel again, and site pages that are not channels.
    anchors.append(f'<a href="/m/name={DATA["parsa"][0]["name"]}"><button>{escape(DATA["parsa"][0]["title"])}</button></a>')
    anchors.append('<a href="/name=Privacy-Policy"><button>Privacy Policy</button></a>')
    return html(f'<div class="channels">{"".join(anchors)}</div>')


def page(c):
    slug = c['name'].lower()
    return html(f'<h1>{escape(c["title"])}</h1><iframe src="{BASE}/streams/fetch/{slug}.php" width="100%" allowfullscreen></iframe>',
                f'<title>{escape(c["title"])}</title><meta property="og:image" content="{BASE}/images/logos/{slug}.png">'
                f'<meta name="description" content="{escape(c["description"])}">')


def bridge(c, link):
    if not 1 <= link <= c['links']:
        return None
    options = ''.join(f'<option value="?link={n}"{" selected" if n == link else ""}>Link {n}</option>' for n in range(1, c['links'] + 1))
    stream = f'{BASE}/live/{c["name"].lower()}/{link}/playlist.m3u8'
    return html(f'<form><select name="link" onchange="this.form.submit()">{options}</select></form><div id="player"></div>'
                f'<script>var player = new Clappr.Player({{source: "{stream}", parentId: "#player"}});</script>')


def handle(req):
    parts = req.path.strip('/').split('/')
    if parts[0] in ('images', 'live'):
        return media(req.path)
    if req.path == '/':
        return home()
    if len(parts) == 1 and parts[0].startswith('name='):
        c = channel(parts[0][5:])
        return page(c) if c else None
    if len(parts) == 3 and parts[:2] == ['streams', 'fetch'] and parts[2].endswith('.php'):
        c = channel(parts[2][:-4])
        link = req.query.get('link', ['1'])[0]
        return bridge(c, int(link)) if c and link.isdigit() else None
    return None
