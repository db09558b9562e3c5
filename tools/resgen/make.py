"""Regenerates src/main/resources: runs main() of every generator module present in tools/resgen.

Usage: python3 tools/resgen/make.py
"""
import importlib
import os
import sys
import traceback

HERE = os.path.dirname(os.path.abspath(__file__))
KNOWN = ['assets', 'strings', 'db', 'levels']       # run first, in this order, when present


def main():
    sys.path.insert(0, HERE)
    found = sorted(f[:-3] for f in os.listdir(HERE)
                   if f.endswith('.py') and f != 'make.py' and not f.startswith(('_', 'test')))
    failed = []
    for name in [n for n in KNOWN if n in found] + [n for n in found if n not in KNOWN]:
        try:
            module = importlib.import_module(name)
            if hasattr(module, 'main'):
                print('== %s' % name)
                module.main()
        except Exception:
            traceback.print_exc()
            failed.append(name)
    if failed:
        sys.exit('generator(s) failed: ' + ', '.join(failed))


if __name__ == '__main__':
    main()
