package com.m404.app.cache
