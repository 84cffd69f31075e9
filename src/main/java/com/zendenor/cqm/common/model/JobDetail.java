/*
 * Job definition model, carried as JSON through fastjson. It holds scheduling data (cron
 * expression, target object and method, argument list, concurrency, multimachine flag, command)
 * plus display data (next run time and state). compareTo sorts jobs by the field that orderField
 * names, with null values first. main builds a sample job and prints its JSON form.
 */
package com.zendenor.cqm.common.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class JobDetail implements Comparable{
	
	private String id;
	private String ips;
	private String cronExpression;
	private String targetObject;
	private String targetMethod;
	private String description;

	private List<Argument> arguments;

	private Boolean concurrent;

	/**
	 * Defaults to false, while the other Boolean field, concurrent, starts as null.
	 */
	private Boolean multimachine = false;

	private String command;

	/**
	 * Names the field compareTo sorts by. The recognised names are id, ips, cronExpression,
	 * targetObject, targetMethod, description, concurrent and command, and anything else sorts by
	 * id.
	 */
	private String orderField;
	
	/**
	 * Kept as preformatted text rather than a Date.
	 */
	private String nextTime;
	
	private String state;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIps() {
		return ips;
	}
	
	public String getCronExpression() {
		return cronExpression;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public String getTargetObject() {
		return targetObject;
	}

	public void setTargetObject(String targetObject) {
		this.targetObject = targetObject;
	}

	public String getTargetMethod() {
		return targetMethod;
	}

	public void setTargetMethod(String targetMethod) {
		this.targetMethod = targetMethod;
	}

	public List<Argument> getArguments() {
		return arguments;
	}

	public void setArguments(List<Argument> arguments) {
		this.arguments = arguments;
	}

	public Boolean getConcurrent() {
		return concurrent;
	}

	public void setConcurrent(Boolean concurrent) {
		this.concurrent = concurrent;
	}

	public Object getOrderField() {
		return orderField;
	}

	public void setOrderField(String orderField) {
		this.orderField = orderField;
	}

	/**
	 * Builds one job with three arguments (c, a, b in that order) and prints the JSON of a list
	 * holding that same instance twice. By default fastjson's reference detection writes the
	 * second entry as a $ref to the first rather than repeating it.
	 */
	public static void main(String[] args){
		JobDetail job = new JobDetail();
		Argument a = new Argument();
		a.setArgumentType("java.util.List");
		a.setArgumentValue("1,2,3,4");
		
		Argument b = new Argument();
		b.setArgumentType("java.lang.String");
		b.setArgumentValue("12345");
		
		Argument c = new Argument();
		c.setArgumentType("java.lang.String");
		c.setArgumentValue("12345");
		
		List<Argument> arguments = new ArrayList<Argument>();
		arguments.add(c);
		arguments.add(a);
		arguments.add(b);
		
		job.setArguments(arguments);
		job.setConcurrent(true);
		job.setCronExpression("123-12-12");
		job.setId("id1");
		job.setTargetMethod("method");
		job.setTargetObject("object");

		List<JobDetail> list = new ArrayList<JobDetail>();
		list.add(job);
		list.add(job);

		String jsonStr = JSON.toJSONString(list);
		System.out.println(jsonStr);
	}

	public void setIps(String ips) {
		this.ips = ips;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Boolean getMultimachine() {
		return multimachine;
	}

	public void setMultimachine(Boolean multimachine) {
		this.multimachine = multimachine;
	}

	public String getNextTime() {
		return nextTime;
	}

	public void setNextTime(String nextTime) {
		this.nextTime = nextTime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Only this object's orderField picks the field. If a.orderField is "description" and
	 * b.orderField is "id", then a.compareTo(b) compares descriptions while b.compareTo(a)
	 * compares ids.
	 */
	@Override
	public int compareTo(Object obj) {
		// Passing anything other than a JobDetail throws ClassCastException.
		JobDetail o = (JobDetail)obj;
		// A null orderField is written back as "id" on each object compared, so sorting changes
		// that field.
		if(this.orderField == null){
			this.orderField = "id";
		}
		
		if(o.orderField == null){
			o.orderField = "id";
		}
		
		// Each branch compares the selected field; a null value sorts before any other.
		if(this.orderField.equals("id"))  return ObjectUtils.compare(this.id, o.id);
		if(this.orderField.equals("ips")) return ObjectUtils.compare(this.ips, o.ips);
		if(this.orderField.equals("cronExpression")) return ObjectUtils.compare(this.cronExpression, o.cronExpression);
		if(this.orderField.equals("targetObject")) return ObjectUtils.compare(this.targetObject, o.targetObject);
		if(this.orderField.equals("targetMethod")) return ObjectUtils.compare(this.targetMethod, o.targetMethod);
		if(this.orderField.equals("description")) return ObjectUtils.compare(this.description, o.description);
		// Boolean comparison orders false before true.
		if(this.orderField.equals("concurrent")) return ObjectUtils.compare(this.concurrent, o.concurrent);
		if(this.orderField.equals("command")) return ObjectUtils.compare(this.command, o.command);
		// Also covers multimachine, nextTime, state and arguments, which have no branch of their
		// own.
		return ObjectUtils.compare(this.id, o.id);
	}
}
