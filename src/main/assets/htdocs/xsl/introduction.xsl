<?xml version="1.0" encoding="UTF-8"?>
<!-- An introduction page: page.xsl, ltr, as "introduction" text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="page.xsl"/>
  <xsl:variable name="dir">ltr</xsl:variable>
  <xsl:variable name="kind">introduction</xsl:variable>
</xsl:stylesheet>
