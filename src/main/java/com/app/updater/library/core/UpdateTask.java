/*
 * Defines an ORMLite entity for the downloadtask table that records a title, url, file path, size,
 * progress, status and key. It also holds unpersisted fields for the context, a listener and the
 * running CheckTask. startTask replaces any running CheckTask with a new one that receives this
 * object, and copyFrom merges another instance's data into this one.
 */
package com.app.updater.library.core;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.builder.ToStringBuilder;

@DatabaseTable(tableName = "downloadtask")
public class UpdateTask {
	/**
	 * ORMLite builds instances through this constructor when reading rows, so those instances
	 * start with a null context until startTask supplies one.
	 */
	private UpdateTask() {
	}
	public UpdateTask(Context context){
		this.context=context;
	}
	@DatabaseField(persisted = false)
	Context context = null;
	@DatabaseField
	long timestamp = 0L;
	/**
	 * mode is the generated id column, so the database assigns it on insert; copyFrom copies it
	 * along with the other fields.
	 */
	@DatabaseField(canBeNull = false, generatedId=true)
	private int mode = 0;
	@DatabaseField(persisted = false)
	private UpdateListener listener = null;
	@DatabaseField
	String title = "";
	@DatabaseField
	String url = "";
	@DatabaseField(canBeNull = false)
	String filePath = "";
	@DatabaseField
	long size = 0L;
	@DatabaseField
	long lastModified = 0L;
	@DatabaseField
	int status = 1;
	@DatabaseField(persisted=false)
	private CheckTask currentTask=null;

	@DatabaseField
	private int progress = 0;
	@DatabaseField(canBeNull = false)
	public String key = "";

	/**
	 * 启动任务，先取消正在执行的任务
	 */
	protected final void startTask(Context context, UpdateListener listener, boolean force) {
		// An existing context is kept; the argument only fills in a null one.
		if (this.context == null && context != null) {
			this.context = context;
		}
		// Only the newest CheckTask is kept in currentTask; an earlier one is cancelled before the
		// reference is replaced.
		if(this.currentTask!=null){
			this.currentTask.cancel(false);
		}
		this.currentTask=new CheckTask(listener, force);
		this.currentTask.execute(this);
	}

	/**
	 * 把另一个实体对象的数据赋值给自己，标题、地址和文件路径只在自己为空时才赋值
	 */
	protected final void copyFrom(UpdateTask another) {
		this.lastModified = another.lastModified;
		this.mode = another.mode;
		if (TextUtils.isEmpty(this.title))
			this.title = another.title;
		if (TextUtils.isEmpty(this.url))
			this.url = another.url;
		if (TextUtils.isEmpty(this.filePath))
			this.filePath = another.filePath;
		this.size = another.size;
		this.status = another.status;
		this.progress = another.progress;
		// Overwriting key changes hashCode, so an instance held in a hash-based collection is no
		// longer found under its old hash.
		this.key = another.key;
	}

	/**
	 * 判断当前对象的属性对于本工具而言，是否都是有效的
	 */
	public final boolean isValid() {
		return !TextUtils.isEmpty(this.key) && !TextUtils.isEmpty(this.url)
				&& !TextUtils.isEmpty(this.filePath);
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by identity while hashCode uses key, so two separate objects with the same
		// key are unequal but hash alike.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// This throws NullPointerException if key has been set to null.
		return this.key.hashCode();
	}

	@Override
	public String toString() {
		// Reflection prints every field, including the context, listener and currentTask.
		return ToStringBuilder.reflectionToString(this);
	}
}
