<?xml version="1.0"?>
<!-- Removes the junction.set wrapper, leaving its junctions. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">
	<xsl:output omit-xml-declaration="yes"/>
	<xsl:template match="junction.set">
		<xsl:copy-of select="junction"/>
	</xsl:template>
</xsl:stylesheet>
