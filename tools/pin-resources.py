#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml: pins every resource defined under
src/main/res to its number in the committed R class (com.lorvavo.kdt.R), so that the
resources aapt packages and the committed R agree. Run it after adding or removing a resource."""
import os, re, sys

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
res = os.path.join(root, 'src/main/res')
rjava = open(os.path.join(root, 'src/main/java/com/lorvavo/kdt/R.java'), encoding='utf-8').read()

numbers = {}
for block in re.finditer(r'class (\w+) \{(.*?)\n    \}', rjava, re.S):
    for name, value in re.findall(r'int (\w+)=(0x[0-9a-f]+);', block.group(2)):
        numbers[(block.group(1), name)] = value

found, ids, errors = set(), set(), []
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, f)
        text = open(path, encoding='utf-8', errors='ignore').read() if f.endswith('.xml') else ''
        ids.update(re.findall(r'@\+id/(\w+)', text))
        if kind == 'values':
            if f in ('public.xml', 'ids.xml'):
                continue
            for tag, name in re.findall(r'<(string|color|style|integer|dimen|string-array|integer-array|array|attr|bool)\s+name="([\w.]+)"', text):
                kind2 = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                found.add((kind2, name.replace('.', '_')))
        else:
            found.add((kind, f.split('.')[0]))

lines = []
for kind, name in sorted(found | {('id', i) for i in ids}):
    if (kind, name) not in numbers:
        errors.append('%s/%s is not in R.java' % (kind, name))
        continue
    lines.append('  <public type="%s" name="%s" id="%s"/>' % (kind, name, numbers[(kind, name)]))
head = '<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/pin-resources.py -->\n<resources>\n'
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write(head + '\n'.join(lines) + '\n</resources>\n')
with open(os.path.join(res, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write(head + ''.join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')
if errors:
    sys.exit('\n'.join(errors))
