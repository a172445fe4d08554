"""Rewrites a library's res/ for aapt v1, which links against API 29: it knows no <macro> (expanded here) or
<id> tag, no android:lStar, no forward @id, no format
on an android: attr, and rejects an attr named twice in one declare-styleable."""
import pathlib, re, sys

paths = list(pathlib.Path(sys.argv[1]).rglob("*.xml"))
macros = {}
for path in paths:
    for name, value in re.findall(r'<macro name="([^"]*)">(.*?)</macro>', path.read_text(encoding="utf-8"), flags=re.S):
        macros[name] = value.strip()
for path in paths:
    text = path.read_text(encoding="utf-8")
    new = re.sub(r"\s*<macro [^>]*>.*?</macro>", "", text, flags=re.S)
    for _ in range(3):
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], new)
    new = re.sub(r' android:lStar="[^"]*"|<attr name="android:lStar"\s*/>', "", new)
    new = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"', new)
    new = re.sub(r'<dimen name="([^"]*)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
    new = new.replace('="@id/', '="@+id/')
    new = re.sub(r"<id name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', new)

    def dedupe(match):
        seen = set()
        def keep(attr):
            name = re.search(r'name="([^"]*)"', attr.group(0)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            return attr.group(0)
        return re.sub(r'<attr name="[^"]*"(?:\s*/>|[^/]*?>.*?</attr>)', keep, match.group(0), flags=re.S)

    new = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, new, flags=re.S)
    if new != text:
        path.write_text(new, encoding="utf-8")
