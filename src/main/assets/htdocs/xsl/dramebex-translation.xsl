<?xml version="1.0" encoding="UTF-8"?>
<!-- A Dramebex translation page: page.xsl, ltr, as "translation" text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="page.xsl"/>
  <xsl:variable name="dir">ltr</xsl:variable>
  <xsl:variable name="kind">translation</xsl:variable>
</xsl:stylesheet>
