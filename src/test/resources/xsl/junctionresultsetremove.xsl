<?xml version="1.0"?>
<!-- Removes the junction.result.set wrapper. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">
	<xsl:output omit-xml-declaration="yes"/>
	<xsl:template match="junction.result.set">
		<xsl:copy-of select="*"/>
	</xsl:template>
</xsl:stylesheet>
