<?xml version="1.0"?>
<!-- Keeps only the speaker of each junction. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">
	<xsl:output omit-xml-declaration="yes"/>
	<xsl:template match="junction.set">
		<xsl:copy-of select="junction/speaker"/>
	</xsl:template>
</xsl:stylesheet>
