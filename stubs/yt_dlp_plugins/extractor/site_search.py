# Stand-in for YouTube's search, which can't be reached from here: a yt-dlp extractor plugin that
# answers "ytsearchN:query" with the media links of a local site (YTDLP_SEARCH_SITE, such as
# http://127.0.0.1:8765/ of `python3 -m http.server`) whose names contain the query, at most N.
import os
import re
import urllib.parse

from yt_dlp.extractor.common import SearchInfoExtractor


class SiteSearchIE(SearchInfoExtractor):
    IE_NAME = 'site:search'
    _SEARCH_KEY = 'ytsearch'

    def _search_results(self, query):
        site = os.environ['YTDLP_SEARCH_SITE']
        page = self._download_webpage(site, query)
        for href in re.findall(r'href="([^"]+\.(?:mp3|m4a|opus|ogg|oga|wav|flac|webm))"', page):
            name = urllib.parse.unquote(href.rsplit('/', 1)[-1]).rsplit('.', 1)[0]
            if query.lower() in name.lower():
                yield self.url_result(urllib.parse.urljoin(site, href), video_title=name)
