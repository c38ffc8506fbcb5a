#!/bin/sh
# Puts the AARs that maven-dependency-plugin copied into $1/aar on the class path: the classes of
# each one go into $1/classes, and each gets its R class from its R.txt, in which every id but the
# styleable indexes is unique across all the AARs, counting up from 0x7f000001.
set -e
t=$1
w=$t/aar-work
rm -rf "$w"
mkdir -p "$w/src" "$t/classes"
set --
for a in "$t"/aar/*.aar; do
  d=$w/$(basename "$a" .aar)
  unzip -qo "$a" classes.jar R.txt AndroidManifest.xml -d "$d" || true
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$d/classes"
    rm -rf "$d/classes/META-INF"
    cp -R "$d/classes/." "$t/classes"
  fi
  [ -s "$d/R.txt" ] || continue
  set -- "$@" "pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)" "$d/R.txt"
done
[ $# -gt 0 ] || exit 0
awk -v src="$w/src" '
function flush(type) {
  if (out == "") return
  print "package " prev ";\npublic final class R {" > out
  for (type in body) print "public static final class " type " {\n" body[type] "}" > out
  print "}" > out
  close(out)
  split("", body)
}
BEGIN { id = 2130706433 }
FNR == 1 { flush(); prev = pkg; system("mkdir -p " src "/" pkg); out = src "/" pkg "/R.java" }
{
  if ($1 == "int[]") { value = ""; for (i = 5; i < NF; i++) value = value $i; value = "{" value "}" }
  else if ($2 == "styleable") value = $4
  else value = sprintf("0x%x", id++)
  body[$2] = body[$2] "public static final " $1 " " $3 " = " value ";\n"
}
END { flush() }' "$@"
javac -nowarn -d "$t/classes" $(find "$w/src" -name R.java)
