# -*- coding: utf-8 -*-
# 替身（stand-in）：云版本（尊享版）重点关注补丁检测脚本，并非原脚本。服务端在本目录下以 `python patch_check.py` 运行它（Python 3）。
# 读安装目录的安全补丁库 MD5hash.zip（与安全补丁检测工具的替身相同：每个产品版本一个“<版本>.txt”，
# 每行 补丁号|分组|补丁名称|文件（相对产品目录）|MD5，#开头为注释），对本服务端配置的每个产品目录
# （UMPRepo/ConfigFileMap.xml）按其产品版本逐个补丁比较文件的 MD5，打印 JSON：code 为 "200" 或 "500"（带 message）。
import hashlib
import json
import os
import re
import sys
import xml.etree.ElementTree as ET
import zipfile

INSTALL_DIR = os.path.join("..", "..", "..")


def product_version(home):
    """产品版本：update|ncscript/<产品>/setup.ini 的 version，否则 ierp/bin/.installhistory.xml 中模块10的版本"""
    for d in ("update", "ncscript"):
        for p in ("uapServer", "ria", "uap"):
            ini = os.path.join(home, d, p, "setup.ini")
            if os.path.isfile(ini):
                m = re.search(r"^\s*version\s*=\s*(\S+)", open(ini, encoding="utf-8", errors="replace").read(), re.M)
                if m:
                    return m.group(1)
    history = os.path.join(home, "ierp", "bin", ".installhistory.xml")
    if os.path.isfile(history):
        for module in ET.parse(history).getroot().iter("InstalledModule"):
            if module.findtext("code") == "10":
                return module.findtext("realVersion") or module.findtext("version")
    return None


def md5(path):
    with open(path, "rb") as f:
        return hashlib.md5(f.read()).hexdigest()


def check_home(home, library):
    result = {"nchome": home, "version": product_version(home)}
    lines = library.get("%s.txt" % result["version"])
    if lines is None:
        result["message"] = "补丁库中没有产品版本【%s】的散列文件" % result["version"]
        return result
    patches = {}
    for line in lines:
        if not line.strip() or line.startswith("#"):
            continue
        code, group, name, rel, digest = [f.strip() for f in line.split("|")[:5]]
        patch = patches.setdefault(code, {"code": code, "group": group, "name": name, "unmatched": []})
        path = os.path.join(home, rel)
        if not os.path.isfile(path) or md5(path) != digest.lower():
            patch["unmatched"].append(rel)
    for patch in patches.values():
        patch["installed"] = not patch["unmatched"]
    result["patches"] = list(patches.values())
    result["installed"] = sum(1 for p in result["patches"] if p["installed"])
    result["missing"] = len(result["patches"]) - result["installed"]
    return result


def main():
    lib_path = os.path.join(INSTALL_DIR, "MD5hash.zip")
    map_path = os.path.join(INSTALL_DIR, "UMPRepo", "ConfigFileMap.xml")
    if not os.path.isfile(lib_path):
        return {"code": "500", "message": "安全补丁库MD5hash.zip不存在！"}
    homes = []
    if os.path.isfile(map_path):
        homes = [m.get("nchome") for m in ET.parse(map_path).getroot().iter("dirmap") if m.get("nchome")]
    if not homes:
        return {"code": "500", "message": "服务端尚未配置产品安装目录（UMPRepo/ConfigFileMap.xml）！"}
    with zipfile.ZipFile(lib_path) as z:
        library = {n: z.read(n).decode("utf-8").splitlines() for n in z.namelist() if n.endswith(".txt")}
    results = [check_home(h, library) if os.path.isdir(h) else {"nchome": h, "message": "产品安装目录不存在"} for h in homes]
    return {"code": "200", "versions": sorted(n[:-4] for n in library), "homes": results}


if __name__ == "__main__":
    try:
        out = main()
    except Exception as e:
        out = {"code": "500", "message": "重点关注补丁检测异常：%s" % e}
    sys.stdout.write(json.dumps(out) + "\n")
