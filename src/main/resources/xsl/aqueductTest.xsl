<?xml version='1.0'?>
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">
	<xsl:output omit-xml-declaration="yes"/>
	<xsl:template match="request">
		<response><xsl:copy-of select="*"/></response>
	</xsl:template>
</xsl:stylesheet>
