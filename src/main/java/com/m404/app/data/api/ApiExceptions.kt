package com.m404.app.data.api
