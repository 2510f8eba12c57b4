/*
 * Holds a record file with its prefix and stamp, both empty by default, plus an entries list;
 * hasFile only checks that file is not null.
 */
package com.seltera.sentinel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 记录文件及其参数 */
public class RecordTarget
{
	public File file;
	public String prefix = "", stamp = "";
	public final List entries = new ArrayList();

public boolean hasFile()
{
	return file != null;
}
}
