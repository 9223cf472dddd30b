/*
 * Serializable holder of five profile strings (name, sex, school, email, free text), each with a
 * getter and setter, so it can travel as an Intent extra.
 */
package gz.demo.trade.bean;

import java.io.Serializable;

/**
 * 卖家的个人资料
 */
public class PersonalInfomation implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Every field stays null until its setter is called.
	 */
	private String username, sex, school, email, information;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}
}
