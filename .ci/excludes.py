#!/usr/bin/env python3
# Rewrites pom.xml's list of the files that do not compile yet: compiles the three parts and stubs/java
# together with javac, leaves out each file that has an error, and repeats until the rest compiles.
# Usage, after `mvn -q -B generate-sources`: python3 .ci/excludes.py [ROOT] [--write-pom] [--write-readme]
# --write-readme rewrites the README's table of the copies not built, and names each file left out that the
# README's "Files that cannot be made to compile" gives no reason for.
# Reads the copies not built from ROOT/pom.xml; writes ROOT/target/fix/{included,excluded,err*}.txt.
import subprocess,re,os,sys,glob
root=os.path.abspath(sys.argv[1] if len(sys.argv)>1 and not sys.argv[1].startswith('--') else '.')
os.chdir(root)
# the copies not built are the pom's own list (between its two comments)
pom=open('pom.xml').read()
sec=pom.split('<!-- copies not built')[1].split('<!-- files that do not compile yet')[0]
dups=set(re.findall(r'<exclude>(.*?)</exclude>',sec))
allf=[]
for r in ['001_lorvivel/src/main/java','002_lorvivel/src/main/java','003_lorvivel/src/main/java','stubs/java','target/generated-sources/r']:
    for d,_,fs in os.walk(r):
        for f in fs:
            if f.endswith('.java'): allf.append(os.path.join(d,f))
cur=sorted(f for f in allf if f not in dups)
if not os.path.exists('target/fix/cp'):
    os.makedirs('target/fix',exist_ok=True)
    subprocess.run(['mvn','-q','-B','dependency:build-classpath','-Dmdep.outputFile=target/fix/cp'],check=True)
cp=':'.join([p for p in open('target/fix/cp').read().strip().split(':') if p.endswith('.jar') and '/junit/' not in p and 'robolectric/' not in p or 'android-all' in p]+[os.path.join(root,'target/fix/libclasses')])
if not os.path.isdir('target/fix/libclasses'):
    import shutil
    shutil.copytree('target/classes','target/fix/libclasses',ignore=lambda d,names:['lorvivel'] if d.endswith('/classes/com') else [])
os.makedirs('target/fix/out',exist_ok=True)
for old in glob.glob('target/fix/err*.txt'): os.remove(old)
excluded=[];it=0
while True:
    it+=1
    open('target/fix/files.txt','w').write('\n'.join(cur))
    r=subprocess.run(['javac','-nowarn','-Xmaxerrs','100000','-proc:none','--release','8','-encoding','UTF-8','-cp',cp,'-d','target/fix/out','@target/fix/files.txt'],capture_output=True,text=True)
    out=r.stdout+r.stderr
    open(f'target/fix/err{it}.txt','w').write(out)
    bad=set(m.group(1) for m in re.finditer(r'^(\S+\.java):\d+: error:',out,re.M))
    print('iter',it,'files',len(cur),'bad',len(bad),flush=True)
    if not bad:
        if r.returncode!=0: print(out[-3000:]); sys.exit(1)
        break
    excluded+=sorted(bad); cur=[f for f in cur if f not in bad]
excluded=[e for e in excluded if not e.startswith('target/')]
open('target/fix/excluded.txt','w').write('\n'.join(sorted(excluded))+'\n')
open('target/fix/included.txt','w').write('\n'.join(cur)+'\n')
print('compiles:',len([c for c in cur if c[:3] in('001','002','003')]),'project files; left out:',len(excluded))
if '--write-pom' in sys.argv:
    x='            <!-- BEGIN excludes -->\n            <!-- copies not built (README: "Copies not built") -->\n'
    x+=''.join(f'            <exclude>{d}</exclude>\n' for d in sorted(dups))
    x+='            <!-- files that do not compile yet (README: "Left out of the build"); this list only shrinks -->\n'
    x+=''.join(f'            <exclude>{d}</exclude>\n' for d in sorted(excluded))
    x+='            <!-- END excludes -->'
    s=open('pom.xml').read()
    s=re.sub(r' *<!-- BEGIN excludes -->.*?<!-- END excludes -->',lambda m:x,s,flags=re.S)
    open('pom.xml','w').write(s); print('pom.xml excludes written')

if '--write-readme' in sys.argv:
    # The README's one list of the files left out: the copies not built (table written here, beside the
    # reasons kept by hand in "Copies not built"), and the files that cannot be made to compile (kept by hand).
    excl=open('target/fix/excluded.txt').read().split()
    short=lambda f:f.replace('/src/main/java/com/lorvivel/',' … ')
    built={f.split('/src/main/java/')[1]:f[:3] for f in cur if '/src/main/java/' in f}
    rows=['| copy not built | part whose copy is built |','|---|---|']
    for d in sorted(dups):
        rows.append('| `%s` | %s |'%(short(d),built.get(d.split('/src/main/java/')[1],'?')))
    s=open('README.md').read()
    s=re.sub(r'<!-- BEGIN copies -->.*?<!-- END copies -->',lambda m:'<!-- BEGIN copies -->\n'+'\n'.join(rows)+'\n<!-- END copies -->',s,flags=re.S)
    open('README.md','w').write(s)
    reasons=s[s.index('### Files that cannot be made to compile'):]
    for f in excl:
        if short(f).replace('_lorvivel','') not in reasons: print('README gives no reason for',f)
    print(len(dups),'copies')
