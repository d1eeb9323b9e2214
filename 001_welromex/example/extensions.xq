declare namespace saxon = "http://saxon.sf.net/";
declare namespace output = "http://www.w3.org/2010/xslt-xquery-serialization";
declare option output:method "text";

string-join((
  "items-before: " || string-join(saxon:items-before(1 to 10, function($x) { $x gt 3 }), ", "),
  "items-until:  " || string-join(saxon:items-until(1 to 10, function($x) { $x gt 3 }), ", "),
  "xdm-to-json:  " || saxon:xdm-to-json(parse-xml('<a x="1"><b>2</b><b>3</b></a>'))
), "&#10;")
