"""Stand-in for farsiplex.com (see server.py): /movie/ and /tvshow/ listings with /page/N/, /explore/
latest episodes, title pages with seasons and episodes, the /play/ form POST and the jwplayer page
naming the file URLs, rendered from data.json."""
import json
import re
import time
from hashlib import sha256
from urllib.parse import quote

from common import DATA, by_slug, escape, html, media

BASE = 'https://farsiplex.com'
SITE = DATA['farsiplex']
PER_PAGE = 2
SECTIONS = {'movie': ('movies', 'movies'), 'tvshow': ('series', 'tvshows')}


def genres(item, css):
    return f'<div class="{css}">' + ''.join(f'<a href="{BASE}/genre/{g.lower()}/" rel="tag">{escape(g)}</a>' for g in item['genres']) + '</div>'


def card(section, item):
    url = f'{BASE}/{section}/{item["slug"]}/'
    css = SECTIONS[section][1]
    return (f'<article id="post-{item["id"]}" class="item {css}"><div class="poster">'
            f'<img data-src="{BASE}/wp-content/uploads/{item["slug"]}-185x278.png" alt="{escape(item["title"])}">'
            f'<div class="rating">{item["rating"]}</div><a href="{url}"><div class="see"></div></a></div>'
            f'<div class="data"><h3><a href="{url}">{escape(item["title"])}</a></h3><span>{item["year"]}</span></div>'
            f'<div class="animation-1 dtinfo"><div class="metadata"><span>{item["year"]}</span><span>{item.get("minutes", 45)} min</span></div>'
            f'<div class="texto">{escape(item["description"])}</div>{genres(item, "genres")}</div></article>')


def listing(section, page):
    items = SITE[SECTIONS[section][0]]
    pages = max(1, -(-len(items) // PER_PAGE))
    if page > pages:
        return None
    cards = ''.join(card(section, item) for item in items[(page - 1) * PER_PAGE:page * PER_PAGE])
    paging = ''.join(f'<a href="{BASE}/{section}/page/{n}/" class="inactive">{n}</a>' if n != page else f'<span class="current">{n}</span>'
                     for n in range(1, pages + 1))
    return html(f'<div id="archive-content" class="animation-2 items">{cards}</div><div class="pagination">{paging}</div>')


def episode_url(series, season, number):
    return f'{BASE}/episode/{series["slug"]}-{season}x{number}/'


def explore():
    cards = []
    for slug, season, number in SITE['latest']:
        series = by_slug(SITE['series'], slug)
        cards.append(f'<article class="item episodes"><div class="poster"><img src="{BASE}/wp-content/uploads/{slug}-{season}x{number}-300x170.png">'
                     f'<a href="{episode_url(series, season, number)}"></a></div><div class="data"><h3>Episode {number}</h3>'
                     f'<span>S{season} E{number}</span><span class="serie">{escape(series["title"])}</span></div></article>')
    return html(f'<div id="dt-episodes" class="items">{"".join(cards)}</div>')


def play_form(post_id):
    return (f'<form id="watch-{post_id}" action="{BASE}/play/" method="post"><input type="hidden" name="id" value="{post_id}">'
            '<button type="submit">Play</button></form>')


def title_page(item, body):
    return html(f'<div class="sheader"><div class="poster"><img src="{BASE}/wp-content/uploads/{item["slug"]}-300x450.png"></div>'
                f'<div class="data"><h1>{escape(item["title"])}</h1><div class="extra"><span class="date">Jan. 15, {item["year"]}</span></div>'
                f'{genres(item, "sgeneros")}</div></div>'
                f'<div id="fakeplayer" class="fakeplayer"><div class="playbox"><img class="cover" src="{BASE}/wp-content/uploads/{item["slug"]}-backdrop.png"></div></div>'
                f'{body}<div id="info" class="sbox"><div class="wp-content"><p>{escape(item["description"])}</p></div>'
                f'<div class="custom_fields"><b class="variante">Original title</b><span class="valor">{escape(item["original"])}</span></div></div>'
                f'<div class="dt_rating_data"><span class="dt_rating_vgs" itemprop="ratingValue">{item["rating"]}</span></div>',
                f'<meta property="og:image" content="{BASE}/wp-content/uploads/{item["slug"]}-og.png">')


def seasons(series):
    out = []
    for season in sorted(series['seasons'], key=int):
        rows = ''.join(f'<li class="mark-{n}"><div class="imagen"><img src="{BASE}/wp-content/uploads/{series["slug"]}-{season}x{n}-150x150.png"></div>'
                       f'<div class="numerando">{season} - {n}</div><div class="episodiotitle"><a href="{episode_url(series, season, n)}">'
                       f'{escape(series["title"])} {season}x{n}</a></div></li>' for n in range(1, series['seasons'][season] + 1))
        out.append(f'<div class="se-c"><div class="se-q"><span class="se-t">{season}</span><span class="title">Season {season}</span></div>'
                   f'<div class="se-a"><ul class="episodios">{rows}</ul></div></div>')
    return f'<div id="seasons">{"".join(out)}</div>'


def target(post_id):
    """The media path behind a /play/ form id: a movie's id, or a series id with season and episode (201 0203)."""
    for movie in SITE['movies']:
        if str(movie['id']) == post_id:
            return f'movies/{movie["slug"]}/{movie["slug"]}', 'mp4'
    match = re.fullmatch(r'(\d+)(\d\d)(\d\d)', post_id)
    series = next((s for s in SITE['series'] if match and str(s['id']) == match[1]), None)
    if series is None or int(match[3]) > series['seasons'].get(str(int(match[2])), 0):
        return None
    return f'series/{series["slug"]}/s{int(match[2])}e{int(match[3])}', 'm3u8'


def play(post_id):
    found = target(post_id)
    if found is None:
        return None
    stem, ext = found
    frames = ''.join(f'<div id="source-player-{i}" class="source-box"><iframe class="metaframe rptss" '
                     f'src="{BASE}/jwplayer/?source={quote(f"{BASE}/media/{stem}-{q}p.{ext}", safe="")}&amp;id={post_id}" frameborder="0"></iframe></div>'
                     for i, q in enumerate((480, 720), 1))
    return html(f'<div class="playex">{frames}</div>')


def jwplayer(source):
    if not source.startswith(f'{BASE}/media/'):
        return None
    token = sha256(source.encode()).hexdigest()[:12]
    file = json.dumps(f'{source}?token={token}&expires={int(time.time()) + 3600}').replace('/', '\\/').replace('&', '\\u0026')
    return html(f'<div id="player"></div><script>jwplayer("player").setup({{"sources":[{{"file":{file},"type":"{source.rsplit(".", 1)[1]}"}}],'
                f'"autostart":true}});</script>')


def handle(req):
    parts = req.path.strip('/').split('/')
    if parts[0] in ('wp-content', 'media'):
        return media(req.path)
    if req.method == 'POST' and parts == ['play']:
        return play(req.form.get('id', [''])[0])
    if parts == ['jwplayer']:
        return jwplayer(req.query.get('source', [''])[0])
    if parts == ['explore']:
        return explore()
    if parts[0] in SECTIONS:
        if len(parts) == 1:
            return listing(parts[0], 1)
        if len(parts) == 3 and parts[1] == 'page' and parts[2].isdigit():
            return listing(parts[0], int(parts[2]))
        item = by_slug(SITE[SECTIONS[parts[0]][0]], parts[1]) if len(parts) == 2 else None
        if item is None:
            return None
        return title_page(item, play_form(item['id']) if parts[0] == 'movie' else seasons(item))
    match = re.fullmatch(r'(.+)-(\d+)x(\d+)', parts[1]) if parts[0] == 'episode' and len(parts) == 2 else None
    series = by_slug(SITE['series'], match[1]) if match else None
    if series is None or int(match[3]) > series['seasons'].get(match[2], 0):
        return None
    return html(f'<h1>{escape(series["title"])} {match[2]}x{match[3]}</h1>' + play_form(f'{series["id"]}{int(match[2]):02d}{int(match[3]):02d}'))
