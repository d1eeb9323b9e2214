declare namespace file = "http://expath.org/ns/file";
declare namespace bin = "http://expath.org/ns/binary";
declare namespace output = "http://www.w3.org/2010/xslt-xquery-serialization";
declare option output:method "text";

let $path := file:create-temp-file("welromex", ".bin") return (file:write-binary($path, bin:pack-integer(258, 2)), bin:unpack-integer(file:read-binary($path), 0, 2), file:delete($path))
