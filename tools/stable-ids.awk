# Turns the hand-kept R.java into an aapt2 --stable-ids file ("pkg:type/name = 0x7fXXXXXX").
# Usage: awk -f tools/stable-ids.awk src/main/res/values*/*.xml src/main/java/.../R.java > stable-ids.txt
# The *.xml files are only scanned for value names containing '.', e.g. <style name="Theme.App">,
# which R.java spells Theme_App; aapt2 needs the real spelling.
FILENAME ~ /\.xml$/ {
  s = $0
  while (match(s, /name="[A-Za-z0-9_]+\.[A-Za-z0-9_.]+"/)) {
    n = substr(s, RSTART + 6, RLENGTH - 7); u = n; gsub(/\./, "_", u); dotted[u] = n
    s = substr(s, RSTART + RLENGTH)
  }
  next
}
/^[ \t]*package[ \t]/ { pkg = $2; sub(/;.*/, "", pkg) }
/static final class [A-Za-z_]+/ { t = $0; sub(/.*class[ \t]+/, "", t); sub(/[^A-Za-z_].*/, "", t) }
t != "styleable" && /static final int [A-Za-z0-9_]+[ \t]*=[ \t]*0x[0-9a-fA-F]+/ {
  line = $0; sub(/.*static final int[ \t]+/, "", line)
  name = line; sub(/[ \t]*=.*/, "", name)
  id = line; sub(/^[^=]*=[ \t]*/, "", id); sub(/[^0-9a-fA-Fx].*/, "", id)
  if (name in dotted) name = dotted[name]
  print pkg ":" t "/" name " = " tolower(id)
}
