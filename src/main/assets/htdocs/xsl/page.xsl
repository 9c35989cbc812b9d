<?xml version="1.0" encoding="UTF-8"?>
<!--
  The reader's page stylesheet (plainest working form). Every other stylesheet in this folder
  imports it and only sets the direction ($dir) and the kind of text ($kind).

  The page XML becomes HTML in which each element that TalmudParser reads keeps its id and gets
  its XML name as class: phrases (phrase, orig-phrase, com-phrase, onk-phrase, pm) become
  SPAN.phrase, words SPAN.word, footnotes DIV.footnote, sections and statements DIVs, so main.js and the app can
  find, highlight and scroll to them. Taps: a phrase goes to vilna#id#rid (main.js), a footnote
  reference to fn#rid, a link to link#uri=...; the app handles these in onLocationUrlChanged.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:variable name="dir">ltr</xsl:variable>
  <xsl:variable name="kind">translation</xsl:variable>

  <xsl:template match="/">
    <html>
      <head>
        <meta charset="utf-8"/>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <link rel="stylesheet" href="main.css"/>
        <script src="jquery2.0.3.js"></script>
        <script src="main.js"></script>
      </head>
      <body dir="{$dir}" class="{$kind} {/*/@zoom}">
        <xsl:if test="/*/@zoomint">
          <xsl:attribute name="style">font-size: <xsl:value-of select="/*/@zoomint"/>%</xsl:attribute>
        </xsl:if>
        <xsl:apply-templates/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="page">
    <div class="page" id="{@id}">
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <!-- Words inside a phrase keep their ids (highlights by word range); a tap selects the phrase. -->
  <xsl:template match="w | c-char | first-word | starting-words">
    <span class="word {local-name()}">
      <xsl:if test="@id"><xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute></xsl:if>
      <xsl:apply-templates/>
    </span>
    <xsl:text> </xsl:text>
  </xsl:template>

  <!-- Phrases: the units a reader taps, highlights and shares. -->
  <xsl:template match="phrase | orig-phrase | com-phrase | onk-phrase | pm">
    <span class="phrase {local-name()}">
      <xsl:if test="@id"><xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute></xsl:if>
      <xsl:if test="@rid"><xsl:attribute name="data-rid"><xsl:value-of select="@rid"/></xsl:attribute></xsl:if>
      <xsl:apply-templates/>
    </span>
    <xsl:text> </xsl:text>
  </xsl:template>

  <!-- Blocks: paragraphs, sections, statements, sentences, introductions. -->
  <xsl:template match="p">
    <p class="p">
      <xsl:if test="@id"><xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute></xsl:if>
      <xsl:apply-templates/>
    </p>
  </xsl:template>

  <xsl:template match="talmud | originaltext | section | orig-section | onk-section | statement | orig-statement
      | statement-para | orig-statement-para | sentence | orig-sentence | onk-sentence | introduction | chapter-meta
      | onkelostext | comment | comment-sep">
    <div class="{local-name()}">
      <xsl:if test="@id"><xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute></xsl:if>
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <xsl:template match="title | head | chapter-title">
    <h2 class="{local-name()}"><xsl:apply-templates/></h2>
  </xsl:template>

  <!-- Footnotes and commentary groups. -->
  <xsl:template match="fn-group | note-group | commentaries | comment-group | annotations">
    <div class="{local-name()}"><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="footnote">
    <div class="footnote">
      <xsl:if test="@id"><xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute></xsl:if>
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <!-- References: a footnote or note reference opens its pop-up, a link its target. An external
       reference (extref) passes all its attributes as link#name=value;... (routePopUpParams). -->
  <xsl:template match="extref">
    <a class="ref extref">
      <xsl:attribute name="href">link#<xsl:for-each select="@*"><xsl:value-of select="name()"/>=<xsl:value-of select="."/>;</xsl:for-each></xsl:attribute>
      <xsl:apply-templates/>
    </a>
  </xsl:template>

  <xsl:template match="note | xref">
    <a class="ref {local-name()}" href="fn#{@rid}">
      <xsl:if test="@id"><xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute></xsl:if>
      <xsl:apply-templates/>
    </a>
  </xsl:template>

  <xsl:template match="link">
    <a class="link" href="link#uri={@href}"><xsl:apply-templates/></a>
  </xsl:template>

  <xsl:template match="img">
    <img src="{@src}" alt=""/>
  </xsl:template>

  <xsl:template match="fig">
    <div class="fig" id="{@id}"><xsl:apply-templates/></div>
  </xsl:template>

  <!-- Anything else keeps its text, with its id when it has one. -->
  <xsl:template match="*">
    <span class="{local-name()}">
      <xsl:if test="@id"><xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute></xsl:if>
      <xsl:apply-templates/>
    </span>
  </xsl:template>
</xsl:stylesheet>
