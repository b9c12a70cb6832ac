"""Stand-in for namakade.com (see server.py): catalogue pages, search, title pages with season
controls, the season POST and episode pages with media, rendered from data.json."""
import re

from common import DATA, by_slug, escape, html, media

BASE = 'https://namakade.com'
SITE = DATA['namakade']


def episodes_of(item):
    return sum(item['seasons'].values())


def movie_card(movie):
    return (f'<li class="divPicMask1"><a href="{BASE}/{movie["section"]}/{movie["slug"]}"><img data-src="/images/movies/{movie["slug"]}.png" src="/images/blank.gif"></a>'
            f'<h3>{escape(movie["title"])}</h3><p>Director: {escape(movie["director"])} Genre: {escape(movie["genre"])} Watch Now</p>'
            f'<div class="rateMovieSS" data-average="{movie["rating"]}"></div></li>')


def serial_card(item, kind):
    genre = f' Genre: {escape(item["genre"])}' if 'genre' in item else ''
    return (f'<li class="divPicMask2"><a href="{BASE}/{kind}/{item["slug"]}" title="{escape(item["title"])}">'
            f'<img src="/images/{kind}/{item["slug"]}_smallthumb.png"></a><p>Episodes: {episodes_of(item)}{genre} Watch Now</p>'
            f'<div data-average="{item.get("rating", "")}"></div></li>')


def category_slug(name):
    return re.sub(r'[^a-z0-9]+', '-', name.lower()).strip('-')


def shows_by_category(shows):
    """Category headings, each followed by its shows and a View All link."""
    out = []
    for name in dict.fromkeys(show['category'] for show in shows):
        link = f'{BASE}/shows/category/{category_slug(name)}'
        cards = ''.join(serial_card(show, 'shows') for show in shows if show['category'] == name)
        out.append(f'<h2><a href="{link}">{escape(name)}</a></h2><ul>{cards}</ul><a href="{link}">View All</a>')
    return ''.join(out)


def listing(movies, series, shows):
    return html('<div id="menu"><a href="/home">Home</a><a href="/best-movies">Movies</a><a href="/best-serial">Series</a></div>'
                + '<ul>' + ''.join(map(movie_card, movies)) + '</ul><ul>'
                + ''.join(serial_card(item, 'series') for item in series) + '</ul>' + shows_by_category(shows))


def search(term):
    words = term.lower().split()
    found = lambda items: [item for item in items if words and all(w in item['title'].lower() for w in words)]
    return listing(found(SITE['movies']), found(SITE['series']), found(SITE['shows']))


def episode_cards(kind, item, season):
    return ''.join(f'<div class="divBorder4"><a href="{BASE}/{kind}/{item["slug"]}/episodes/season-{season}-episode-{n}">'
                   f'<img src="/images/{kind}/{item["slug"]}-s{season}e{n}.png"></a><div id="divEpiNo{n}">Episode {n}</div></div>'
                   for n in range(1, item['seasons'][str(season)] + 1))


def head(kind, item):
    return (f'<title>{escape(item["title"])}</title><meta name="description" content="{escape(item["description"])}">'
            f'<meta property="og:image" content="{BASE}/images/{kind}/{item["slug"]}-cover.png">')


def serial_page(kind, item):
    page, id_name = ('series', 'seriesid') if kind == 'series' else ('shows', 'showsid')
    seasons = sorted(int(number) for number in item['seasons'])
    # The newest season is shown, its control highlighted; the others come through the season POST.
    controls = ''.join(f'<a class="displayseason" href="javascript:void(0)" seasonno="{n}" pagename="{page}" {id_name}="{item["id"]}"'
                       + (' style="color:#f5c518"' if n == seasons[-1] else '') + f'>Season {n}</a>' for n in seasons)
    rating = f'<div class="rateMedia" data-average="{item["rating"]}" type="{page}"></div>' if 'rating' in item else ''
    return html(f'<h1>{escape(item["title"])}</h1>{rating}<div class="seasons">{controls}</div>'
                f'<div id="episodes">{episode_cards(kind, item, seasons[-1])}</div>', head(kind, item))


def video(*urls):
    return '<video id="player" controls>' + ''.join(f'<source src="{url}" type="application/x-mpegURL">' for url in urls) + '</video>'


def handle(req):
    path = req.path.rstrip('/') or '/'
    parts = path.strip('/').split('/')
    if parts[0] in ('images', 'media'):
        return media(path)
    if req.method == 'POST' and len(parts) == 5 and parts[:2] == ['views', 'season']:
        kind = 'series' if parts[3] == 'series' else 'shows'
        item = next((i for i in SITE[kind] if str(i['id']) == parts[4]), None)
        if item is None or parts[2] not in item['seasons']:
            return None
        return html(episode_cards(kind, item, int(parts[2])))
    if path in ('/', '/home'):
        return listing(SITE['movies'], SITE['series'], SITE['shows'])
    if path == '/best-movies':
        return listing(SITE['movies'], [], [])
    if path == '/best-serial':
        return listing([], SITE['series'], [])
    if path == '/show':
        return listing([], [], SITE['shows'])
    if path == '/search':
        return search(req.query.get('searchField', [''])[0])
    if len(parts) == 2 and parts[0].endswith('movies'):
        movie = by_slug(SITE['movies'], parts[1])
        if movie is None or movie['section'] != parts[0]:
            return None
        rating = f'<div class="rateMedia" data-average="{movie["rating"]}" type="movies"></div>'
        stream = f'{BASE}/media/movies/{movie["slug"]}/index'
        return html(f'<h1>{escape(movie["title"])}</h1>{rating}{video(stream + "-480p.m3u8", stream + "-720p.m3u8")}', head('movies', movie))
    if parts[0] in ('series', 'shows') and len(parts) >= 2:
        item = by_slug(SITE[parts[0]], parts[1])
        if item is None:
            return None
        if len(parts) == 2:
            return serial_page(parts[0], item)
        match = re.fullmatch(r'season-(\d+)-episode-(\d+)', parts[3]) if len(parts) == 4 and parts[2] == 'episodes' else None
        if match is None or int(match[2]) > item['seasons'].get(match[1], 0):
            return None
        return html(f'<h1>{escape(item["title"])} - Episode {match[2]}</h1>'
                    + video(f'{BASE}/media/{parts[0]}/{item["slug"]}/s{match[1]}e{match[2]}/index.m3u8'), head(parts[0], item))
    return None
