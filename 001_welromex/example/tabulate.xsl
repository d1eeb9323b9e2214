<xsl:stylesheet version="3.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:saxon="http://saxon.sf.net/"
    extension-element-prefixes="saxon">

  <xsl:output method="adaptive"/>

  <xsl:template name="xsl:initial-template">
    <saxon:tabulate-maps
        root="map{'country':'NL','cities':[map{'name':'Delft'}, map{'name':'Leiden','country':'x'}]}"
        select="?cities?*"/>
  </xsl:template>

</xsl:stylesheet>
