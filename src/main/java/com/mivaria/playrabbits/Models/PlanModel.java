package com.mivaria.playrabbits.Models;

public class PlanModel {
}
