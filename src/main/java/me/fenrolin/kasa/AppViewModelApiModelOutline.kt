package me.fenrolin.kasa
