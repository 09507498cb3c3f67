package ro.gallario.app
