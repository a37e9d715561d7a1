/*
 * Plain holder for one FAQ entry, a question string and its answer, each with a getter and a
 * setter.
 */
package com.mivaria.playrabbits.Models;

public class FAQmodel {

    private String qustn;
    private String answer;

    public String getQustn() {
        return qustn;
    }

    public void setQustn(String qustn) {
        this.qustn = qustn;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
