/*
 * Page script of the reader's web views (plainest working form).
 *
 * The XSL stylesheets under xsl/ turn a page's XML into HTML in which every phrase, word,
 * footnote and section element with an id becomes an element with that id and the class of its
 * XML name (SPAN.phrase, DIV.footnote, ...). The app drives the page through the functions below
 * (see reader/js/JSInterface.java) and the page answers through window.NATIVE_INTERFACE.
 */
(function () {
    'use strict';

    var NI = function () { return window.NATIVE_INTERFACE; };
    var ratio = function () { return window.devicePixelRatio || 1; };

    function byId(id) {
        return id ? document.getElementById(id) : null;
    }

    function rectOf(id) {
        var e = byId(id);
        if (!e) { return null; }
        var r = e.getBoundingClientRect();
        return { x: r.left + window.pageXOffset, y: r.top + window.pageYOffset, w: r.width, h: r.height };
    }

    /* ----- size and layout ------------------------------------------------------------- */

    /** Reports the document size to the app (NATIVE_INTERFACE.setJSSize), in CSS pixels. */
    window.reportSize = function (lastPost) {
        var d = document.documentElement, b = document.body;
        if (!b || !NI()) { return; }
        var width = Math.max(b.scrollWidth, d.scrollWidth);
        var height = Math.max(b.scrollHeight, d.scrollHeight);
        NI().setJSSize(width, width, height, window.innerWidth, window.innerHeight, lastPost ? 1 : 0);
    };

    /** Groups the phrases by page (column) for paging views and reports them as JSON. */
    window.determinePagesForPhrases = function (rtl) {
        var pageWidth = window.innerWidth || 1, pages = {};
        var all = document.querySelectorAll('.phrase[id]');
        for (var i = 0; i < all.length; i++) {
            var r = all[i].getBoundingClientRect(), x = r.left + window.pageXOffset;
            var page = Math.floor((rtl ? (document.body.scrollWidth - x - r.width) : x) / pageWidth);
            (pages[page] = pages[page] || []).push(all[i].id);
        }
        if (NI()) { NI().determinePagesForPhrases(JSON.stringify(pages), ''); }
    };

    window.reloadImages = function () {
        var imgs = document.getElementsByTagName('img');
        for (var i = 0; i < imgs.length; i++) {
            var src = imgs[i].getAttribute('src');
            if (src) { imgs[i].src = src; }
        }
    };

    /* ----- geometry the app asks for (CSS pixels) -------------------------------------- */

    window.phraseX = function (id) { var r = rectOf(id); return r ? r.x : 0; };
    window.phraseY = function (id) { var r = rectOf(id); return r ? r.y : 0; };
    window.phraseWidth = function (id) { var r = rectOf(id); return r ? r.w : 0; };
    window.phraseHeight = function (id) { var r = rectOf(id); return r ? r.h : 0; };
    window.selectorX = function (selector) {
        var e = document.querySelector(selector);
        return e ? e.getBoundingClientRect().left + window.pageXOffset : 0;
    };

    /** 'false' when the phrase is missing or hidden; the app then skips the scroll. */
    window.phraseIsVisible = function (id) {
        var e = byId(id);
        return !!(e && e.offsetParent !== null);
    };

    /* ----- highlights ------------------------------------------------------------------ */

    function mark(id, cls, color, title) {
        var e = byId(id);
        if (!e) { return; }
        e.classList.add(cls);
        if (color) { e.style.backgroundColor = color; }
        if (title) { e.setAttribute('title', title); }
    }

    function unmark(selector, cls) {
        var all = document.querySelectorAll(selector);
        for (var i = 0; i < all.length; i++) {
            all[i].classList.remove(cls);
            all[i].style.backgroundColor = '';
        }
    }

    function colorOf(c) {
        if (typeof c === 'number') {
            var v = (c >>> 0).toString(16);
            while (v.length < 8) { v = '0' + v; }
            return '#' + v.substring(2);
        }
        return c || '';
    }

    window.highlight_phrase = function (id, color, text) {
        unmark('.selected', 'selected');
        mark(id, 'selected', colorOf(color), text);
    };
    window.highlight_phrase_multiple = function (css, id, text, clear) {
        if (clear) { unmark('.selected', 'selected'); }
        mark(id, 'selected', css, text);
    };
    window.clear_phrases = function () { unmark('.selected', 'selected'); };
    window.clear_highlight_phrase = function (id, value) {
        var e = byId(id);
        if (e) { e.classList.remove('selected'); e.style.backgroundColor = ''; }
    };
    window.temp_highlight_phrase = function (id, on) {
        var e = byId(id);
        if (!e) { return; }
        if (on) { e.classList.add('temp-highlight'); } else { e.classList.remove('temp-highlight'); }
    };
    window.highlight_footnote_multiple = function (id, color, text, clear) {
        if (clear) { window.clear_footnotes(); }
        mark(id, 'footnote-selected', colorOf(color), text);
    };
    window.clear_footnotes = function () { unmark('.footnote-selected', 'footnote-selected'); };

    /** A stored highlight: the phrase gets the colour and carries the highlight's id. */
    window.highlight_highlight = function (id, bookmarkId, color, colorId, text) {
        mark(id, 'highlight', colorOf(color), text);
        var e = byId(id);
        if (e) { e.setAttribute('data-highlight', bookmarkId); }
    };
    window.highlight_highlight_footnote = window.highlight_highlight;
    window.highlight_unhighlight = function (bookmarkId) {
        var all = document.querySelectorAll('[data-highlight="' + bookmarkId + '"]');
        for (var i = 0; i < all.length; i++) {
            all[i].classList.remove('highlight');
            all[i].style.backgroundColor = '';
            all[i].removeAttribute('data-highlight');
        }
    };
    /** A note marker after the phrase, tapping it opens the note (note#id). */
    window.highlight_note = function (id, color, icon, text) {
        var e = byId(id);
        if (!e || byId(id + '-note')) { return; }
        var a = document.createElement('a');
        a.id = id + '-note';
        a.className = 'note-marker';
        a.href = 'note#' + id;
        a.title = text || '';
        a.style.color = colorOf(color);
        a.textContent = '\u270E';
        e.parentNode.insertBefore(a, e.nextSibling);
    };
    window.highlight_note_footnote = window.highlight_note;

    /* ----- hit testing ----------------------------------------------------------------- */

    /**
     * Reports the element under (x, y) in device pixels that the reader's selection menu acts on:
     * the innermost one with an id (a word, phrase or statement), as its id and its class.
     */
    function elementsAt(x, y, convert) {
        var px = convert ? x / ratio() : x, py = convert ? y / ratio() : y;
        var e = document.elementFromPoint(px, py);
        while (e && e !== document.body && !e.id) { e = e.parentNode; }
        if (e && e !== document.body && NI()) { NI().myAppGetHTMLElementsAtPoint(e.id, e.className || ''); }
    }
    window.MyAppGetHTMLElementsAtPoint = function (x, y) { elementsAt(x, y, true); };
    window.MyAppGetHTMLElementsAtPointNoConvert = function (x, y) { elementsAt(x, y, false); };
    window.MyAppGetHTMLElementsAtPointRTL = function (x, y) {
        elementsAt(x - (document.body.scrollWidth - window.innerWidth) * ratio(), y, true);
    };

    /* ----- start ----------------------------------------------------------------------- */

    function start() {
        window.reportSize(true);
        if (window.ResizeObserver) {
            new ResizeObserver(function () { window.reportSize(false); }).observe(document.body);
        }
    }

    if (document.readyState === 'complete' || document.readyState === 'interactive') {
        setTimeout(start, 0);
    } else {
        document.addEventListener('DOMContentLoaded', start);
    }
}());

/*
 * A tap on a phrase goes to the app as vilna#id#rid (rid "norid" when the phrase has none). On an
 * original page whose words stand outside phrases, the tapped word is sent instead.
 */
document.addEventListener('click', function (event) {
    'use strict';
    var e = event.target, word = null;
    while (e && e !== document.body) {
        if (e.tagName === 'A') { return; }
        if (e.classList && e.id) {
            if (e.classList.contains('phrase')) { break; }
            if (!word && e.classList.contains('word')) { word = e; }
        }
        e = e.parentNode;
    }
    var target = (e && e !== document.body) ? e : word;
    if (target) {
        window.location.href = 'vilna#' + target.id + '#' + (target.getAttribute('data-rid') || 'norid');
    }
});
