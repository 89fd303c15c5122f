package com.weather.pangea.map

/** Options of viewport automation; no automation is offered yet, so it holds nothing. */
class AutomationOptions
