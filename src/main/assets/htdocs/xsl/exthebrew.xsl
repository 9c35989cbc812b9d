<?xml version="1.0" encoding="UTF-8"?>
<!-- A pop-up with Hebrew text: page.xsl, rtl, as "original" text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="page.xsl"/>
  <xsl:variable name="dir">rtl</xsl:variable>
  <xsl:variable name="kind">original</xsl:variable>
</xsl:stylesheet>
