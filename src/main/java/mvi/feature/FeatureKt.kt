package mvi.feature
